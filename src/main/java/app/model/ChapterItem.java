/*
 * Holds the number of one chapter in the chapter picker; it is fixed once the item is created.
 */
package app.model;

/**
 * A chapter in the chapter picker.
 */
public class ChapterItem {
    private final int chapterNumber;

    public ChapterItem(int chapterNumber) {
        this.chapterNumber = chapterNumber;
    }

    public int getChapterNumber() {
        return chapterNumber;
    }
}
