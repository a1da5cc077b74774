/*
 * Keeps the screen history as a serializable list whose last element is the top. push adds an item
 * unless it repeats the top; pop and getCurrent read the top. findLast and restore together let a
 * caller jump back to an earlier screen by cutting off everything pushed after it. An empty
 * history gives null or 0 rather than throwing, except through get.
 */
package app.util;

import java.util.ArrayList;

/**
 * The screens the user went through, as a stack whose top is the screen on show.
 */
public class ScreenHistory implements java.io.Serializable {
    private final ArrayList<HistoryItem> items = new ArrayList<>();

    public void push(int type) {
        push(type, "");
    }

    /** The same screen showing the same thing twice in a row is kept once. */
    public void push(int type, String data) {
        HistoryItem current = getCurrent();
        // Objects.equals lets null data match null; push(type) stores "", so push(3) after push(3)
        // is dropped but push(3, "x") after push(3) is kept.
        if (current != null && current.getType() == type && java.util.Objects.equals(current.getData(), data)) {
            return;
        }
        items.add(new HistoryItem(type, data));
    }

    /** Removes and gives the top item; null when empty. */
    public HistoryItem pop() {
        return items.isEmpty() ? null : items.remove(items.size() - 1);
    }

    public HistoryItem getCurrent() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    /** The type of the top item; 0 when empty. */
    public int getCurrentType() {
        HistoryItem item = getCurrent();
        return item != null ? item.getType() : 0;
    }

    /** The last item of the type; null if there is none. */
    public HistoryItem findLast(int type) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getType() == type) {
                return items.get(i);
            }
        }
        return null;
    }

    /** Drops every item above the item, which becomes the top. */
    public void restore(HistoryItem item) {
        // HistoryItem has no equals of its own, so indexOf matches by identity: pass an item taken
        // from this history, such as one from findLast; any other item leaves the stack unchanged.
        int index = items.indexOf(item);
        if (index >= 0) {
            while (items.size() > index + 1) {
                items.remove(items.size() - 1);
            }
        }
    }

    public int count(int type) {
        int count = 0;
        for (HistoryItem item : items) {
            if (item.getType() == type) {
                count++;
            }
        }
        return count;
    }

    public int size() {
        return items.size();
    }

    public HistoryItem get(int index) {
        // Index 0 is the oldest screen; an index out of range throws.
        return items.get(index);
    }
}
