/*
 * A serializable pair of a fixed screen type and changeable shown data; ScreenHistory keeps these
 * as its stack entries.
 */
package app.util;

/**
 * One screen in the screen history: its type (the activity's screen numbers) and what it showed
 * (a reference, a menu id ...).
 */
public class HistoryItem implements java.io.Serializable {
    private final int type;
    private String data;

    public HistoryItem(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    /**
     * Changing the data of the top item changes what the next ScreenHistory.push compares against.
     */
    public void setData(String data) {
        this.data = data;
    }
}
