// Stand-in for the video player's null check.
package com.brightcove.player.util;

public final class Objects {

    public static <T> T requireNonNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
