/*
 * Adapts a DownloadItemList to a list view, where each position maps directly to the list element
 * at that index. getView reuses or inflates a DownloadUIItem, binds it to the activity so its
 * checkbox reflects selection, and then sets the title and a status text chosen from the item's
 * status.
 */
package com.samsung.android.allshare.service.mediashare.download.ui;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.samsung.android.allshare.service.mediashare.R;
import com.samsung.android.allshare.service.mediashare.download.DownloadItem;
import com.samsung.android.allshare.service.mediashare.download.DownloadItemList;

/**
 * The rows of the download list: one DownloadUIItem an item, showing its title and its state
 * (queued items their size, the one in progress its percentage).
 */
public class DownloadListAdaptor extends BaseAdapter {
    /**
     * Used for string resources and size formatting.
     */
    private final Context mContext;
    /**
     * Used for inflating rows and for asking per position whether a row is checkable.
     */
    private final DownloadActivity mActivity;
    private final int mLayout;
    private final DownloadItemList mList;

    public DownloadListAdaptor(Context context, DownloadActivity activity, int layout, DownloadItemList list) {
        mContext = context;
        mActivity = activity;
        mLayout = layout;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public DownloadItem getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row IDs are positions, so they shift when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes the root of mLayout is a DownloadUIItem; a recycled view is reused
        // without re-inflation.
        DownloadUIItem row = (DownloadUIItem) (convertView != null ? convertView
                : LayoutInflater.from(mActivity).inflate(mLayout, parent, false));
        DownloadItem item = getItem(position);
        // Checkability is decided by the activity for each position before the texts are set.
        row.bind(mActivity, item, mActivity.isCheckable(position));
        row.setTexts(item.getTitle(), getState(item));
        return row;
    }

    private String getState(DownloadItem item) {
        switch (item.getStatus()) {
            case DownloadItem.DownloadStatus.IN_PROGRESS:
                // A zero total shows an empty text instead of dividing by zero; with whole-number
                // byte counts the percentage truncates, so 512 of 2048 bytes shows 25%.
                return item.getSize() == 0 ? "" : item.getDownloadSize() * 100 / item.getSize() + "%";
            case DownloadItem.DownloadStatus.COMPLETE:
                return mContext.getString(R.string.downloaded);
            case DownloadItem.DownloadStatus.FAILED:
                return mContext.getString(R.string.download_failed);
            case DownloadItem.DownloadStatus.CANCELLED:
                return mContext.getString(R.string.download_cancelled);
            default:
                // Any other status shows the item's total size in a readable unit chosen by
                // Android's Formatter.
                return Formatter.formatFileSize(mContext, item.getSize());
        }
    }
}
