package app.ui;

public interface CompletionCallback {
}
