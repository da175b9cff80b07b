/*
 * Pulse event holding the pause-ad property key; only this class can construct it.
 */
package com.brightcove.pulse;

import com.brightcove.player.event.Event;

public class PulseEvent extends Event {

    public static final String PULSE_PAUSE_AD = "pulsePauseAd";

    private PulseEvent(String type) {
        super(type);
    }
}
