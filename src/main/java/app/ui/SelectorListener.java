/*
 * Callback that receives a selector tap as an action string.
 */
package app.ui;

/**
 * Told of a tap in the toolbar's book and chapter selector: "B" for the book, "C" for the chapter.
 */
public interface SelectorListener {
    void onSelectorAction(String action);
}
