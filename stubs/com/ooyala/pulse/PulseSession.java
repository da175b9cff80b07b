// Stand-in for the ad server SDK's session: serves the ad breaks and pause ad that it is given,
// with no network, calling its listener on the main looper, never inside the call that caused it.
// It keeps the tracking calls that it received, in order.
package com.ooyala.pulse;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PulseSession {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<String> mTrackingCalls = new ArrayList<>();
    private final List<PulseAdBreak> mMidrolls = new ArrayList<>();
    private final PulsePauseAd mPauseAd;
    private PulseAdBreak mPreroll;
    private PulseAdBreak mPostroll;
    private PulseAdBreak mCurrentAdBreak;
    private PulseSessionListener mListener;
    private boolean mStopped;

    // The pause ad may be null.
    public PulseSession(PulsePauseAd pauseAd, PulseAdBreak... adBreaks) {
        mPauseAd = pauseAd;
        if (pauseAd != null) {
            pauseAd.mSession = this;
        }
        for (PulseAdBreak adBreak : adBreaks) {
            adBreak.mSession = this;
            switch (adBreak.getAdBreakType()) {
                case PREROLL:
                    mPreroll = adBreak;
                    break;
                case MIDROLL:
                    mMidrolls.add(adBreak);
                    break;
                default:
                    mPostroll = adBreak;
            }
        }
    }

    public List<String> getTrackingCalls() {
        return mTrackingCalls;
    }

    public void startSession(PulseSessionListener listener) {
        track("startSession");
        mListener = listener;
        if (mPreroll != null) {
            startAdBreak(mPreroll);
        } else {
            post(() -> mListener.startContentPlayback());
        }
    }

    // No callback follows.
    public void stopSession() {
        track("stopSession");
        mStopped = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    public void contentStarted() {
        contentCall("contentStarted");
    }

    // A midroll not yet played whose time the position has reached starts.
    public void contentPositionChanged(float position) {
        if (contentCall("contentPositionChanged " + position)) {
            for (PulseAdBreak midroll : mMidrolls) {
                if (position >= midroll.getTimePosition()) {
                    mMidrolls.remove(midroll);
                    startAdBreak(midroll);
                    return;
                }
            }
        }
    }

    public void contentPaused() {
        if (contentCall("contentPaused") && mPauseAd != null) {
            post(() -> mListener.showPauseAd(mPauseAd));
        }
    }

    public void contentFinished() {
        if (contentCall("contentFinished")) {
            if (mPostroll != null) {
                startAdBreak(mPostroll);
            } else {
                post(() -> mListener.sessionEnded());
            }
        }
    }

    // A content call while a break plays is an illegal operation.
    private boolean contentCall(String call) {
        track(call);
        if (mCurrentAdBreak == null) {
            return true;
        }
        post(() -> mListener.illegalOperationOccurred(new Error(call + " while an ad break plays")));
        return false;
    }

    private void startAdBreak(PulseAdBreak adBreak) {
        mCurrentAdBreak = adBreak;
        post(() -> {
            mListener.startAdBreak(adBreak);
            playAd(adBreak, adBreak.nextAd());
        });
    }

    // Plays the ad of a break that is still on; with no ad left the break ends.
    void playAd(PulseAdBreak adBreak, PulseVideoAd ad) {
        if (mCurrentAdBreak != adBreak) {
            return;
        }
        if (ad != null) {
            mListener.startAdPlayback(ad, ad.getSkipOffset());
        } else {
            endAdBreak(adBreak);
        }
    }

    void endAdBreak(PulseAdBreak adBreak) {
        if (mCurrentAdBreak != adBreak) {
            return;
        }
        mCurrentAdBreak = null;
        if (adBreak == mPostroll) {
            post(() -> mListener.sessionEnded());
        } else {
            post(() -> mListener.startContentPlayback());
        }
    }

    void track(String call) {
        mTrackingCalls.add(call);
    }

    void post(Runnable callback) {
        if (!mStopped) {
            mHandler.post(() -> {
                if (!mStopped) {
                    callback.run();
                }
            });
        }
    }
}
