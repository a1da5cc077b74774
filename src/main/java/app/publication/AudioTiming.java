/*
 * Holds an audio timing file as a list of labels with start and end times in milliseconds,
 * together with its header markers and an index of the verse labels. addLabel takes labels in file
 * order, converts their times from seconds text and numbers them by position. finish must run once
 * all labels are added, since it fills in durations and rebuilds the verse index. The lookups scan
 * the list in order: forPage and getDuration match chapter text, and labelAt relies on the labels
 * being in start-time order.
 */
package app.publication;

import model.MarkerList;

/**
 * An audio timing file read into labels (see app.reference.ReferenceParser): the labels in
 * order, the "\marker value" lines of its header, and the verses they time.
 */
public class AudioTiming {

    private final VerseList verses = new VerseList();
    private final MarkerList markers = new MarkerList();
    private final VerseIndex verseIndex = new VerseIndex();

    public VerseList getVerses() {
        return verses;
    }

    public MarkerList getMarkers() {
        return markers;
    }

    public VerseIndex getVerseIndex() {
        return verseIndex;
    }

    /** Adds a label from its start and end times in seconds, e.g. "12.5" and "15.25". */
    public VerseWriter addLabel(String start, String end) {
        // A label's number is the list size before it is added, so labels count from 0.
        VerseWriter writer = new VerseWriter(verses.size(), toMillis(start), toMillis(end));
        verses.add(writer);
        return writer;
    }

    /** After reading: gives each label its duration and indexes the verse labels. */
    public void finish() {
        // The index is cleared first, so running finish again does not index verses twice.
        verseIndex.clear();
        for (VerseWriter writer : verses) {
            // A label whose end comes before its start gets duration 0 instead of a negative one.
            writer.setDuration(Math.max(0, writer.getEnd() - writer.getStart()));
            // Only labels that carry a chapter are indexed.
            if (writer.getChapter().length() > 0) {
                verseIndex.addVerse(writer);
            }
        }
    }

    /** The first label of the chapter (page) number, null if there is none. */
    public VerseWriter forPage(int pageNumber) {
        String chapter = Integer.toString(pageNumber);
        for (VerseWriter writer : verses) {
            if (writer.getChapter().equals(chapter)) {
                return writer;
            }
        }
        return null;
    }

    /** The time from the first to the last label of the chapter (page) number, in ms. */
    public int getDuration(int pageNumber) {
        String chapter = Integer.toString(pageNumber);
        int start = -1;
        int end = 0;
        for (VerseWriter writer : verses) {
            if (writer.getChapter().equals(chapter)) {
                if (start < 0) {
                    start = writer.getStart();
                }
                end = writer.getEnd();
            }
        }
        // Example: chapter 3 labels timed 12500–15250 and 15250–20000 give 20000 − 12500 = 7500. A
        // chapter with no labels gives 0.
        return start < 0 ? 0 : end - start;
    }

    /**
     * The label being read at the time (ms): the last one started by then that has not ended;
     * in a gap between labels, the one before the gap. Null before the first label.
     */
    public VerseWriter labelAt(long timeMs) {
        VerseWriter found = null;
        for (VerseWriter writer : verses) {
            if (writer.getStart() > timeMs) {
                break;
            }
            // Labels that have started replace the one found while the time is inside them, or
            // when the one found has already ended. Example: with labels at 0–1000 and 1500–3000
            // and a time of 1200, the second label stops the loop and the first is kept. With
            // overlapping labels at 0–2000 and 1000–3000 and a time of 1500, the later one wins.
            if (found == null || timeMs < writer.getEnd() || found.getEnd() <= timeMs) {
                found = writer;
            }
        }
        return found;
    }

    /** The end of the last label, in ms. */
    public long getTotalDuration() {
        return verses.isEmpty() ? 0L : verses.getLastVerse().getEnd();
    }

    public boolean isEmpty() {
        return verses.isEmpty();
    }

    /** "12.5" seconds gives 12500; text that is not a number gives 0. */
    static int toMillis(String seconds) {
        try {
            // The value is rounded to the nearest millisecond, so "15.2504" gives 15250.
            return (int) Math.round(Double.parseDouble(seconds.trim()) * 1000.0);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
