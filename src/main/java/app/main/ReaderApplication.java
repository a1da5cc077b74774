package app.main;

/**
 * The application the manifest names.
 */
public class ReaderApplication extends ReaderApp {
    @Override
    public void onCreate() {
        super.onCreate();
        // The analytics service the usage is reported to (the app definition's analytics settings apply).
        addAnalyticsHandler(new app.analytics.RecordingAnalyticsHandler());
    }
}
