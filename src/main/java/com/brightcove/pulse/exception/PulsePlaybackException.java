/*
 * Checked exception wrapping a cause, whose toString also becomes its message.
 */
package com.brightcove.pulse.exception;

public class PulsePlaybackException extends Exception {

    public PulsePlaybackException(Throwable cause) {
        super(cause);
    }

}
