/*
 * Application class the manifest starts. After the base setup it gives the library the app
 * context, starts the app runtime and adds a recording analytics handler.
 */
package app.main;

/**
 * The application the manifest names.
 */
public class ReaderApplication extends ReaderApp {
    @Override
    public void onCreate() {
        // Runs first, so the library returned by getScriptureReader is in place before it is given
        // the context.
        super.onCreate();
        // The library reaches the app's assets and database; the pages ask whether the device is online.
        getScriptureReader().setContext(this);
        app.ui.AppRuntime.init(this);
        // The analytics service the usage is reported to (the app definition's analytics settings apply).
        addAnalyticsHandler(new app.analytics.RecordingAnalyticsHandler());
    }
}
