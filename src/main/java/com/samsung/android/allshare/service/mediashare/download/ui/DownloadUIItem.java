/*
 * A list row that keeps its item and activity from bind, so that checking it can report selection
 * changes back. The checkbox is enabled only when the row is checkable, and it starts checked only
 * if it is checkable and the activity already has the item selected. setChecked updates the box
 * and tells the activity the item's id, title and media type, and toggle flips the current state
 * through it.
 */
package com.samsung.android.allshare.service.mediashare.download.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.allshare.service.mediashare.R;
import com.samsung.android.allshare.service.mediashare.download.DownloadItem;

/**
 * One row of the download list (layout download_list_item). Checking it selects its item in
 * DownloadActivity; only queued and running items can be checked.
 */
public class DownloadUIItem extends LinearLayout {
    private DownloadActivity mActivity;
    private DownloadItem mItem;

    /**
     * The two-argument constructor is the one layout inflation uses.
     */
    public DownloadUIItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void bind(DownloadActivity activity, DownloadItem item, boolean checkable) {
        mActivity = activity;
        mItem = item;
        CheckBox box = findViewById(R.id.download_checkbox);
        box.setEnabled(checkable);
        // A row that is not checkable is shown unchecked even if its id is still selected in the
        // activity.
        box.setChecked(checkable && activity.isDownloadSelected(item.getId()));
    }

    void setTexts(String title, String state) {
        ((TextView) findViewById(R.id.download_title)).setText(title);
        ((TextView) findViewById(R.id.download_status)).setText(state);
    }

    public boolean isChecked() {
        return ((CheckBox) findViewById(R.id.download_checkbox)).isChecked();
    }

    public void setChecked(boolean checked) {
        ((CheckBox) findViewById(R.id.download_checkbox)).setChecked(checked);
        // This needs bind to have run first, because mActivity and mItem are null before it; the
        // activity is notified even when the state did not change.
        mActivity.onDownloadSelectionChanged(mItem.getId(), checked, mItem.getTitle(), mItem.getMediaType());
    }

    public void toggle() {
        setChecked(!isChecked());
    }
}
