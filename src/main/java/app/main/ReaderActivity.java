package app.main;

/**
 * The activity the manifest starts: the main screen.
 */
public class ReaderActivity extends MainActivity {
}
