// Stand-in for the ad server SDK's ad failure reasons.
package com.ooyala.pulse;

public enum PulseAdError {
    REQUEST_FAILED, NO_SUPPORTED_MEDIA_FILE, REQUEST_TIMED_OUT, COULD_NOT_PLAY
}
