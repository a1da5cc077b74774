/*
 * A constant holder with one static int, FIREBASE_MIN_SDK, set to 21.
 */
package app.model2;

/**
 * The lowest Android SDK the app's outside services need.
 */
public class ServiceKind {
    public static final int FIREBASE_MIN_SDK = 21;
}
