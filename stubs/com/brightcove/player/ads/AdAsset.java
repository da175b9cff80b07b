// Stand-in for the video player's ad item, as the ad renderer plays it.
package com.brightcove.player.ads;

import com.brightcove.player.model.DeliveryType;

public class AdAsset {

    public enum AdType {
        PREROLL, MIDROLL, POSTROLL, UNKNOWN
    }

    private final String mAdTitle;
    private final String mUrl;
    private final AdType mAdType;
    private final boolean mSkippable;
    private final long mSkipOffset;
    private final int mAdNumber;
    private final int mTotalAdsInAdBreak;

    public AdAsset(String id, String adTitle, String url, DeliveryType deliveryType, AdType adType,
                   boolean skippable, long skipOffset, int adNumber, int totalAdsInAdBreak) {
        mAdTitle = adTitle;
        mUrl = url;
        mAdType = adType;
        mSkippable = skippable;
        mSkipOffset = skipOffset;
        mAdNumber = adNumber;
        mTotalAdsInAdBreak = totalAdsInAdBreak;
    }

    public String getAdTitle() {
        return mAdTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public AdType getAdType() {
        return mAdType;
    }

    public boolean isSkippable() {
        return mSkippable;
    }

    // Milliseconds into the ad from which it can be skipped.
    public long getSkipOffset() {
        return mSkipOffset;
    }

    public int getAdNumber() {
        return mAdNumber;
    }

    public int getTotalAdsInAdBreak() {
        return mTotalAdsInAdBreak;
    }
}
