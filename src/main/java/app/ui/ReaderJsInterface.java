package app.ui;

/**
 * What the application creates to give the reader's web views their JavaScript interface (see
 * AiAppBase.createJsInterface).
 */
public interface ReaderJsInterface {
}
