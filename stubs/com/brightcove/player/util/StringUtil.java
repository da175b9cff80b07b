// Stand-in for the video player's time formatting: "m:ss", and "h:mm:ss" from an hour on.
package com.brightcove.player.util;

import java.util.Locale;

public final class StringUtil {

    public static String stringForTime(long timeMs) {
        long seconds = timeMs / 1000;
        long hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
