/*
 * Builds the audio settings menu from static helpers. availableOptions decides which of the
 * playback-speed and sleep-timer items the book's feature flags allow, and buildMenu turns each
 * one into a ShareMenu entry with an icon and a localized label. optionCount and optionAt read the
 * same list, so callers index it in the order speed then timer. Every member is static; the
 * protected constructor passes a null context and layout 0 to ArrayAdapter.
 */
package app.adapters;

import android.widget.ArrayAdapter;

import java.util.Locale;

import app.main.ShareIconIds;
import app.publication.ScriptureReader;

import app.audio.AudioPlayer;

import app.menu.ShareMenu;

import app.util.LocalizedStrings;

public abstract class AudioMenu extends ArrayAdapter {

    /**
     * Formatting with Locale.US keeps the decimal mark a dot at one decimal place. Exactly 1.0
     * shows the localized normal label, while 1.5 becomes "1.5x".
     */
    private static String formatSpeed(float speed) {
        String formatted = String.format(Locale.US, "%.1f", speed);
        if (formatted.equals("1.0")) {
            return localize("Settings_Audio_Speed_Normal");
        }
        return formatted + "x";
    }

    /**
     * Zero minutes means the timer is off, and one minute has its own singular string. Other
     * counts, such as 15, go through the formatted plural string with the count as its argument.
     */
    public static String timerLabel(int minutes) {

        if (minutes == 0) {
            return localize("Settings_Audio_Timer_Off");
        }
        if (minutes == 1) {
            return localize("Settings_Audio_Timer_1_Minute");
        }
        return localizeFormat("Settings_Audio_Timer_N_Minutes", minutes);
    }

    private static int timerIcon(int optionId) {
        // Only id 6001 gets the timer icon; every other id, including 6000, gets the speed icon.
        return optionId == 6001 ? ShareIconIds.ic_audio_timer : ShareIconIds.ic_audio_speed;
    }

    public static int optionAt(ScriptureReader book, int index) {
        return availableOptions(book)[index];
    }

    // 6000 is the playback speed option, 6001 the sleep timer option
    private static int[] availableOptions(ScriptureReader book) {
        boolean hasSpeed = isSpeedEnabled(book);
        boolean hasTimer = isSleepTimerEnabled(book);

        // The array is sized to the enabled options, so it holds zero, one or two ids. When speed
        // is present it always sits at index 0, and the timer follows it.
        int[] options = new int[(hasSpeed ? 1 : 0) + (hasTimer ? 1 : 0)];
        int index = 0;
        if (isSpeedEnabled(book)) {
            options[0] = 6000;
            index = 1;
        }
        if (isSleepTimerEnabled(book)) {
            options[index] = 6001;
        }
        return options;
    }

    public static String optionLabel(ScriptureReader book, int optionId, int timerMinutes, String timerText) {
        // Any id other than 6001 is treated as the speed option. For the timer, a non-empty
        // timerText wins over the label built from timerMinutes.
        if (optionId == 6001) {
            String label = localize("Settings_Audio_Timer");
            if (timerText != null && !timerText.isEmpty()) {
                return label + ": " + timerText;
            }
            return label + ": " + timerLabel(timerMinutes);
        }

        // The current speed is read from the book's features on each call, so the label follows
        // the latest setting.
        float speed = book.getSettings().getFeatures().getFloat("audio-speed");
        String speedLabel = localize("Settings_Audio_Speed_Menu_Item");
        String speedText = formatSpeed(speed);
        return speedLabel + " " + speedText;
    }


    public static int optionCount(ScriptureReader book) {
        return availableOptions(book).length;
    }

    public static ShareMenu buildMenu(ScriptureReader book, int timerMinutes, String timerText) {

        int[] options = availableOptions(book);

        ShareMenu menu = new ShareMenu();

        for (int i = 0; i < options.length; i++) {

            int optionId = options[i];
            int icon     = timerIcon(optionId);
            String label = optionLabel(book, optionId, timerMinutes, timerText);

            menu.add(optionId, icon, label);
        }

        return menu;
    }

    private static String localize(String key) {
        return LocalizedStrings.INSTANCE.get(key);
    }

    private static String localizeFormat(String key, Object... args) {
        return LocalizedStrings.INSTANCE.format(key, args);
    }

    public static boolean isSpeedEnabled(ScriptureReader book) {
        // Speed needs both its feature flag and player support; the sleep timer needs only its
        // flag.
        return (book.getSettings().getFeatures().isEnabled("settings-audio-speed")) && (AudioPlayer.isSpeedSupported());
    }

    public static boolean isSleepTimerEnabled(ScriptureReader book) {
        return (book.getSettings().getFeatures().isEnabled("audio-sleep-timer-button"));
    }

    protected AudioMenu() {
        super(null, 0);
    }
}
