// Stand-in for the ad server SDK's session callbacks.
package com.ooyala.pulse;

public interface PulseSessionListener {

    void startContentPlayback();

    void startAdBreak(PulseAdBreak adBreak);

    void startAdPlayback(PulseVideoAd videoAd, float adSkipOffset);

    void showPauseAd(PulsePauseAd pauseAd);

    void sessionEnded();

    void illegalOperationOccurred(Error error);
}
