package app.ui;

/**
 * What the application host hands to its screens for their data (see AiAppBase.getHostCallbacks).
 */
public interface HostCallbacks {
}
