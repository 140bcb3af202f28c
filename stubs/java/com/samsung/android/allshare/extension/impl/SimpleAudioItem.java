/*
 * Stand-in for the client SDK's SimpleAudioItem, which can't be had here: an audio item over the
 * Bundle a client sent.
 */
package com.samsung.android.allshare.extension.impl;

import android.os.Bundle;

import com.samsung.android.allshare.Item;
import com.sec.android.allshare.iface.IBundleHolder;

public class SimpleAudioItem extends Item implements IBundleHolder {
    public SimpleAudioItem(Bundle bundle) {
        super(bundle);
    }

    @Override
    public MediaType getType() {
        return MediaType.ITEM_AUDIO;
    }
}
