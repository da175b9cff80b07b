/*
 * Event type name constants for a Pulse pause ad being displayed or dismissed.
 */
package com.brightcove.pulse;

public final class PulseEventType {

    public static final String PULSE_PAUSE_AD_DISPLAYED = "pulsePauseAdDisplayed";

    public static final String PULSE_PAUSE_AD_DISMISSED = "pulsePauseAdDismissed";
}
