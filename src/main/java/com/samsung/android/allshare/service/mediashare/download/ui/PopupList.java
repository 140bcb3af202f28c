package com.samsung.android.allshare.service.mediashare.download.ui;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

/** A popup list of items under an anchor view; a click hands the item's id to the listener. */
public class PopupList extends PopupMenu {
    public interface OnPopupItemClickListener {
        boolean onPopupItemClick(int itemId);
    }

    public PopupList(Context context, View anchor, final OnPopupItemClickListener listener) {
        super(context, anchor);
        setOnMenuItemClickListener(item -> listener.onPopupItemClick(item.getItemId()));
    }
}
