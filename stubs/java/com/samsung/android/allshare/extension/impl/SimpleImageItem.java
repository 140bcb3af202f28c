/*
 * Stand-in for the client SDK's SimpleImageItem, which can't be had here: an image item over the
 * Bundle a client sent.
 */
package com.samsung.android.allshare.extension.impl;

import android.os.Bundle;

import com.samsung.android.allshare.Item;
import com.sec.android.allshare.iface.IBundleHolder;

public class SimpleImageItem extends Item implements IBundleHolder {
    public SimpleImageItem(Bundle bundle) {
        super(bundle);
    }

    @Override
    public MediaType getType() {
        return MediaType.ITEM_IMAGE;
    }
}
