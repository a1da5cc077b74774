package app.main;

/**
 * The reader application: the screens reach it through their activity's application context.
 */
public abstract class ReaderApp extends AiAppBase {
}
