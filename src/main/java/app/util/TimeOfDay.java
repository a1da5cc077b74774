/*
 * Reads an "HH:mm" setting once, in the constructor, into two int fields that stay zero unless
 * they parse.
 */
package app.util;

/**
 * A time of day read from a setting value "HH:mm" (e.g. "07:30"); a value that does not read
 * gives 00:00.
 */
public class TimeOfDay {
    private int hours;
    private int minutes;

    public TimeOfDay(String value) {
        if (value != null) {
            String[] parts = value.trim().split(":");
            // Exactly two parts are needed: " 07 : 30 " trims and splits into 7 and 30, while
            // "7:30:00" splits into three and stays 00:00.
            if (parts.length == 2) {
                try {
                    hours = Integer.parseInt(parts[0].trim());
                    minutes = Integer.parseInt(parts[1].trim());
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }
}
