// Stand-in for the ad server SDK's error.
package com.ooyala.pulse;

public class Error {

    private final String mMessage;

    public Error(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
