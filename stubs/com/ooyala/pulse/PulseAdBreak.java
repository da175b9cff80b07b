// Stand-in for the ad server SDK's ad break: its ads, played one by one by its session.
package com.ooyala.pulse;

import java.util.Arrays;
import java.util.List;

public class PulseAdBreak {

    private final RequestSettings.AdBreakType mAdBreakType;
    private final float mTimePosition;
    private final List<PulseVideoAd> mAds;
    private int mEndedAds;
    PulseSession mSession;

    // The time position, in seconds, is read for a midroll only.
    public PulseAdBreak(RequestSettings.AdBreakType adBreakType, float timePosition, PulseVideoAd... ads) {
        mAdBreakType = adBreakType;
        mTimePosition = timePosition;
        mAds = Arrays.asList(ads);
        for (PulseVideoAd ad : ads) {
            for (PulseVideoAd each = ad; each != null; each = each.getPassback()) {
                each.mAdBreak = this;
            }
        }
    }

    public RequestSettings.AdBreakType getAdBreakType() {
        return mAdBreakType;
    }

    float getTimePosition() {
        return mTimePosition;
    }

    public int getPlayableAdsTotal() {
        return mAds.size();
    }

    // The ads not yet ended, the current one included.
    public int getPlayableAdsRemaining() {
        return mAds.size() - mEndedAds;
    }

    // Ends the break at once; content follows.
    public void stopAdBreak() {
        mSession.track("stopAdBreak");
        mSession.endAdBreak(this);
    }

    PulseVideoAd nextAd() {
        return mEndedAds < mAds.size() ? mAds.get(mEndedAds) : null;
    }

    void adEnded(PulseVideoAd passback) {
        if (passback == null) {
            mEndedAds++;
        }
        PulseVideoAd next = passback != null ? passback : nextAd();
        mSession.post(() -> mSession.playAd(this, next));
    }
}
