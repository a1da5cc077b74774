/*
 * Lists the platforms and reports web view facts about the running device.
 */
package util;

/**
 * The operating systems an app definition has settings for.
 */
public enum Platform {
    ANDROID,
    IOS;

    public WebSettings getWebSettings() {
        return new WebSettings();
    }

    /** The web view the pages are shown in. */
    public static class WebSettings {
        /** Web views before Android 4.4 cannot take the verse positions as one JSON batch. */
        public boolean isLegacy() {
            // Reads the device's SDK level, so the answer is the same whichever platform value
            // produced the WebSettings.
            return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT;
        }
    }
}
