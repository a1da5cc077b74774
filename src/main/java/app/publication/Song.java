/*
 * An immutable song entry; the printed number is kept beside the numeric one.
 */
package app.publication;

/**
 * One song of a song book: its number, an optional printed number that replaces it (e.g. "12a"),
 * and its title.
 */
public class Song {
    private final int number;
    private final String customNumber;
    private final String title;

    public Song(int number, String customNumber, String title) {
        this.number = number;
        this.customNumber = customNumber;
        this.title = title;
    }

    public int getNumber() {
        return number;
    }

    public boolean hasCustomNumber() {
        // Null or empty means there is no custom number, so the plain number is the one to show.
        return customNumber != null && !customNumber.isEmpty();
    }

    public String getCustomNumber() {
        return customNumber;
    }

    public String getTitle() {
        return title;
    }
}
