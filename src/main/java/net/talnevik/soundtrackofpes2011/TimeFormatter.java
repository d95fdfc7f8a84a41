/*
 * Turns a millisecond count into minutes and zero-padded seconds and drops the leftover
 * milliseconds.
 */
package net.talnevik.soundtrackofpes2011;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Gives "m:ss", for example 65000 gives "1:05".
     */
    static String format(int millis) {
        // Integer division truncates, so 59999 gives "0:59"; minutes are never folded into hours,
        // so 3600000 gives "60:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
