package com.samsung.android.allshare.framework.core.mediashare.data.mediasharing;

/**
 * Out-parameter of getPlayState: 0 stopped, 1 buffering, 2 playing, 3 paused, 4 unknown
 * (dalvafen.PlayerState in the renderer core).
 */
public class PlayerState {
    public int state = 4;
}
