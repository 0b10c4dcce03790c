/*
 * Turns a millisecond count into a minutes and seconds clock string, with hours only when there
 * are any.
 */
package com.renlavik.radiopetrecere2016;

import java.util.Locale;

/**
 * Formats a playback position: 65000 ms gives "1:05", 3725000 ms gives "1:02:05".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millisecs) {
        // Negative input counts as zero, and the part under a second is dropped, so 999 ms gives
        // "0:00".
        int seconds = Math.max(millisecs, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
