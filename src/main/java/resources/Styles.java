package resources;

import com.samsung.android.allshare.service.mediashare.R;

/**
 * The inbound download screen's style.
 */
public abstract class Styles {
    public static int inbound_theme = R.style.inbound_theme;
}
