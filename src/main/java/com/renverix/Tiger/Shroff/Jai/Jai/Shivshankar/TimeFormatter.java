package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import java.util.Locale;

class TimeFormatter {

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on; negative values show 0:00.
     */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
