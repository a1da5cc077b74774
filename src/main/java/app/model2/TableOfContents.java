/*
 * An ordered list of WritingSystem entries with a lookup by code and a count of the visible ones.
 */
package app.model2;

import app.writing.WritingSystem;

import java.util.ArrayList;

/**
 * The writing systems of the app, among them its interface languages.
 */
public class TableOfContents extends ArrayList<WritingSystem> {
    public void addWritingSystem(WritingSystem writingSystem) {
        add(writingSystem);
    }

    /** The writing system with this code, or null. */
    public WritingSystem findWritingSystem(String code) {
        for (WritingSystem writingSystem : this) {
            // The match is exact and case-sensitive, and the first entry with the code wins if two
            // share it.
            if (writingSystem.getCode().equals(code)) {
                return writingSystem;
            }
        }
        return null;
    }

    /**
     * Scans the whole list on every call and counts the entries whose isVisible is true.
     */
    public int getVisibleCount() {
        int count = 0;
        for (WritingSystem writingSystem : this) {
            if (writingSystem.isVisible()) {
                count++;
            }
        }
        return count;
    }
}
