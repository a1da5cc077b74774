package app.ui;

public interface SelectorListener {
}
