package com.solnorel.kicau25.id;

import java.util.Locale;

/**
 * Track times as the screens show them: m:ss, or h:mm:ss from one hour.
 */
public class TimeFormatter {
    public static String format(int millis) {
        if (millis <= 0) {
            return "0:00";
        }
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
