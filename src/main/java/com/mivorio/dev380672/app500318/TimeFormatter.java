/*
 * Whole seconds are truncated, not rounded: 59,999 gives "0:59" and 3,600,000 gives "60:00".
 */
package com.mivorio.dev380672.app500318;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, "m:ss" (0 gives "0:00", 75,000 gives
 * "1:15"). Minutes are not wrapped into hours.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int milliseconds) {
        int totalSeconds = milliseconds / 1000;
        // Locale.US keeps ASCII digits whatever the device locale.
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
