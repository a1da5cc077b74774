/*
 * Holds a single title string, empty at first, that callers read and replace.
 */
package app.common;

/**
 * The search on show: its title ("Searching...", the words searched for ...).
 */
public class SearchState {
    private String title = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
