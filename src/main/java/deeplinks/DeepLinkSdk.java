/*
 * A holder of one constant, with no instance members.
 */
package deeplinks;

/**
 * The deep-linking library the app's menus use; the app needs at least this Android SDK for it.
 */
public class DeepLinkSdk {
    public static final int MIN_SDK = 21;
}
