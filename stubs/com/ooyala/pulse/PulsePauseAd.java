// Stand-in for the ad server SDK's pause ad: its image and click-through, and tracking calls that
// go to its session.
package com.ooyala.pulse;

import java.net.URL;

public class PulsePauseAd {

    private final URL mResourceUrl;
    private final URL mClickThroughUrl;
    PulseSession mSession;

    public PulsePauseAd(URL resourceUrl, URL clickThroughUrl) {
        mResourceUrl = resourceUrl;
        mClickThroughUrl = clickThroughUrl;
    }

    public URL getResourceURL() {
        return mResourceUrl;
    }

    // Null when the ad has no click-through.
    public URL getClickThroughURL() {
        return mClickThroughUrl;
    }

    public void adDisplayed() {
        mSession.track("pauseAd adDisplayed");
    }

    public void adClosed() {
        mSession.track("pauseAd adClosed");
    }

    public void adFailed(PulseAdError error) {
        mSession.track("pauseAd adFailed " + error);
    }

    public void adClickThroughTriggered() {
        mSession.track("pauseAd adClickThroughTriggered");
    }
}
