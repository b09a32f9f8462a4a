/*
 * Turns a millisecond count into a clock string, and uses the hours form only when there is at
 * least one whole hour.
 */
package com.talvalia.anna.All.fayrouz2018;

import java.util.Locale;

/**
 * Formats a time in milliseconds as the player shows it: 65000 gives "1:05", an hour and more
 * "1:01:05".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Integer division drops the partial second, so 65999 still gives "1:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;

        if (hours > 0) {
            // 3665000 gives 3665 seconds, 1 hour, 61 % 60 = 1 minute and 5 seconds: "1:01:05".
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }

        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
