package util;

/**
 * The operating systems an app definition has settings for.
 */
public enum Platform {
    ANDROID,
    IOS
}
