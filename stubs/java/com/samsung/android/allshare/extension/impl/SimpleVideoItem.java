/*
 * Stand-in for the client SDK's SimpleVideoItem, which can't be had here: a video item over the
 * Bundle a client sent.
 */
package com.samsung.android.allshare.extension.impl;

import android.os.Bundle;

import com.samsung.android.allshare.Item;
import com.sec.android.allshare.iface.IBundleHolder;

public class SimpleVideoItem extends Item implements IBundleHolder {
    public SimpleVideoItem(Bundle bundle) {
        super(bundle);
    }

    @Override
    public MediaType getType() {
        return MediaType.ITEM_VIDEO;
    }
}
