/*
 * Turns a millisecond count into a clock-style string, using Locale.US so the digits are always
 * ASCII.
 */
package com.dralerio.sholawathabib;

import java.util.Locale;

/**
 * Playing times as the music controls show them: "m:ss", or "h:mm:ss" from an hour on.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /** A negative time (unknown) shows as "0:00". */
    static String format(int millis) {
        // Whole seconds, truncated: 3,725,999 ms gives 3725 s, shown as "1:02:05"; 65,000 ms gives
        // "1:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
