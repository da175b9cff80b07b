// Stand-in for the player's resource ids of its own play and pause buttons; kept out of aapt's
// 0x7f... range.
package com.brightcove.exoplayer;

public final class R {

    public static final class id {
        public static final int exo_play = 0x00ff0001;
        public static final int exo_pause = 0x00ff0002;
    }
}
