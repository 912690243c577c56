/*
 * Turns a millisecond count into minutes and zero-padded seconds.
 */
package nl.nordato.apps;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds: 0 gives "0:00", 75000 gives "1:15".
     */
    public static String format(int millis) {
        // Integer division drops the remainder, so 1999 gives "0:01".
        int seconds = millis / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
