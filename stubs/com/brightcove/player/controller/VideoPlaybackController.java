// Stand-in for the video player's playback controller: whether ads are disabled.
package com.brightcove.player.controller;

public class VideoPlaybackController {

    private boolean mAdsDisabled;

    public boolean isAdsDisabled() {
        return mAdsDisabled;
    }

    public void setAdsDisabled(boolean adsDisabled) {
        mAdsDisabled = adsDisabled;
    }
}
