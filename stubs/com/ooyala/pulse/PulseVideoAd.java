// Stand-in for the ad server SDK's video ad: its details, and tracking calls that go to its
// session, the end of the ad moving its break on.
package com.ooyala.pulse;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class PulseVideoAd {

    private final String mIdentifier;
    private final String mTitle;
    private final List<MediaFile> mMediaFiles = new ArrayList<>();
    private final float mSkipOffset;
    private final PulseVideoAd mPassback;
    PulseAdBreak mAdBreak;

    // A negative skip offset makes the ad not skippable; a null media URI leaves it no media file.
    public PulseVideoAd(String identifier, String title, URI mediaUri, float skipOffset,
                        PulseVideoAd passback) {
        mIdentifier = identifier;
        mTitle = title;
        if (mediaUri != null) {
            mMediaFiles.add(new MediaFile(mediaUri));
        }
        mSkipOffset = skipOffset;
        mPassback = passback;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<MediaFile> getMediaFiles() {
        return mMediaFiles;
    }

    public boolean isSkippable() {
        return mSkipOffset >= 0;
    }

    // Seconds into the ad from which it can be skipped.
    public float getSkipOffset() {
        return mSkipOffset;
    }

    public boolean hasPassback() {
        return mPassback != null;
    }

    PulseVideoAd getPassback() {
        return mPassback;
    }

    public void adStarted() {
        track("adStarted");
    }

    public void adPositionChanged(float position) {
        track("adPositionChanged " + position);
    }

    public void adPaused() {
        track("adPaused");
    }

    public void adResumed() {
        track("adResumed");
    }

    public void adFinished() {
        track("adFinished");
        mAdBreak.adEnded(null);
    }

    public void adSkipped() {
        track("adSkipped");
        mAdBreak.adEnded(null);
    }

    // The passback, if there is one, plays in this ad's place.
    public void adFailed(PulseAdError error) {
        track("adFailed " + error);
        mAdBreak.adEnded(mPassback);
    }

    private void track(String call) {
        mAdBreak.mSession.track(mIdentifier + " " + call);
    }
}
