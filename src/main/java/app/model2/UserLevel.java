package app.model2;

/**
 * Where user accounts are kept: for the app alone, or at the top level shared by apps.
 */
public enum UserLevel {
    APP_LEVEL,
    TOP_LEVEL
}
