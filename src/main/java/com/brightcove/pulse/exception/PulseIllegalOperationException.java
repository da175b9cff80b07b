/*
 * Checked exception that carries a Pulse Error, returned unchanged by getError; no message or
 * cause is set.
 */
package com.brightcove.pulse.exception;

import com.ooyala.pulse.Error;

public class PulseIllegalOperationException extends Exception {

    private final Error mError;

    public PulseIllegalOperationException(Error error) {
        mError = error;
    }

    public Error getError() {
        return mError;
    }

}
