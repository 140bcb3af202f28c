package com.samsung.android.allshare.service.mediashare.download.ui;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.samsung.android.allshare.service.mediashare.R;

/**
 * The select-all bar: its button shows how many items are selected and opens a popup offering
 * "Select all" while some checkable item is unselected and "Deselect all" while any is selected.
 */
public class SelectionMenu {
    private final Button mButton;
    private final PopupList mPopup;
    private int mContextSize;

    public SelectionMenu(Activity activity, Button button, LinearLayout layout, int contextSize,
            PopupList.OnPopupItemClickListener listener) {
        mButton = button;
        mContextSize = contextSize;
        mPopup = new PopupList(activity, button, listener);
        mPopup.getMenu().add(0, R.id.action_select_all, 0, R.string.select_all);
        mPopup.getMenu().add(0, R.id.action_deselect_all, 1, R.string.deselect_all);
        mButton.setOnClickListener(view -> mPopup.show());
        updateItem(0);
    }

    public void setTitle(String title) {
        mButton.setText(title);
    }

    public void setContextSize(int contextSize) {
        mContextSize = contextSize;
    }

    public void updateItem(int selectedCount) {
        mPopup.getMenu().findItem(R.id.action_select_all).setVisible(selectedCount < mContextSize);
        mPopup.getMenu().findItem(R.id.action_deselect_all).setVisible(selectedCount > 0);
    }

    public void dismiss() {
        mPopup.dismiss();
    }
}
