package app.main;

/**
 * The application the manifest names.
 */
public class ReaderApplication extends ReaderApp {
}
