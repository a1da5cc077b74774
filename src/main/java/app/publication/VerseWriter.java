/*
 * Holds one timing label. The position and the start and end milliseconds are fixed by the
 * constructor, and every other field is filled by setters on top of its default: empty strings,
 * phrase 1, level NONE, and zero duration and word count. getText builds the displayed text from
 * these fields. getKey, getLabel and getName all return the chapter field, which VerseIndex also
 * groups by. withPhrase and keyFor build phrase keys from a verse id and a phrase label.
 */
package app.publication;

import java.util.ArrayList;
import java.util.List;

/**
 * One label of an audio timing file: the time span (start and end in milliseconds) and the
 * text it covers, i.e. a chapter, a verse or phrase of it, or a heading. For example the label
 * "12.5\t15.25\t3a" gives start 12500, end 15250, verse "3", phrase "a".
 */
public class VerseWriter {

    private final int index;
    private final int startIndex;
    private final int endIndex;
    private String chapter = "";
    private String verse = "";
    /**
     * Starts at 1 and is read only by getNextKey, which passes it with the verse to withPhrase.
     */
    private int phraseNumber = 1;
    private String heading = "";
    private String trailingPunctuation = "";
    private ParseLevel level = ParseLevel.NONE;
    private int duration = 0;
    /**
     * Decides how a phrase ends. Zero makes a PHRASE_LEVEL label wrap at punctuation, and a
     * positive count allows a split after that many words.
     */
    private int wordCount = 0;
    private final List references = new ArrayList();

    public VerseWriter(int index, int startIndex, int endIndex) {
        this.index = index;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    /** A verse id with its phrase label, e.g. "3" and phrase 1 give "3b". */
    public static String withPhrase(String verseId, int phraseIndex) {
        return verseId + LevelMap.toLabel(phraseIndex);
    }

    /** The position of this label in its timing file. */
    public int getIndex() {
        return index;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    /**
     * Returns the same value as getStartIndex; getEnd likewise matches getEndIndex.
     */
    public int getStart() {
        return startIndex;
    }

    public int getEnd() {
        return endIndex;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getChapter() {
        return chapter;
    }

    public void setVerse(String verse) {
        this.verse = verse;
    }

    public String getVerse() {
        return verse;
    }

    public void setPhraseNumber(int phraseNumber) {
        this.phraseNumber = phraseNumber;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public void setTrailingPunctuation(String trailingPunctuation) {
        this.trailingPunctuation = trailingPunctuation;
    }

    public void setLevel(ParseLevel level) {
        this.level = level;
    }

    public ParseLevel getLevel() {
        return level;
    }

    /** Another label's text that this one also covers (a label spanning several rows). */
    public void addReference(String reference) {
        references.add(reference);
    }

    /** The text the label stands for: the heading, or chapter and verse, e.g. "2:3". */
    public String getText() {
        // A heading label returns only its heading and drops the chapter, the verse and the
        // trailing punctuation.
        if (level == ParseLevel.HEADING_LEVEL) {
            return heading;
        }
        String text = chapter;
        // With chapter "2" and verse "3" this gives "2:3". With an empty chapter it gives "3", and
        // with both empty only the punctuation remains.
        if (verse.length() > 0) {
            text = text.length() > 0 ? text + ":" + verse : verse;
        }
        return text + trailingPunctuation;
    }

    /**
     * The label's key in the page: its verse number (ReferenceParser reads "3b" as 3 with phrase
     * letter b), which the renderer splits into phrases "3a", "3b" ... at the verse's punctuation.
     */
    public String getKey() {
        // Equals getChapter, and getLabel and getName return this same value.
        return chapter;
    }

    public String getLabel() {
        return getKey();
    }

    public String getName() {
        return getKey();
    }

    /** The key of the phrase after this one, e.g. "3c" after "3b". */
    public String getNextKey() {
        // Built from the current verse and phraseNumber; it does not use the chapter.
        return withPhrase(verse, phraseNumber);
    }

    /** The key of a phrase of a verse: the verse of a key with another phrase label. */
    public static String keyFor(String key, String phraseLabel) {
        // Removes trailing lowercase letters before appending the label, so keyFor("3b", "c")
        // gives "3c" and keyFor("16", "a") gives "16a". Uppercase letters are kept.
        return key.replaceAll("[a-z]+$", "") + phraseLabel;
    }

    /** A phrase ends at the next phrase-end character of the text. */
    public boolean isWrapping() {
        // Never true together with isSplitAllowed, because this one needs wordCount to be zero.
        return level == ParseLevel.PHRASE_LEVEL && wordCount == 0;
    }

    /** A phrase given by its number of words ends after that many words. */
    public boolean isSplitAllowed() {
        return wordCount > 0;
    }

    public int getCount() {
        return wordCount;
    }

    public boolean hasDuration() {
        // Treats zero and negative durations alike as no duration.
        return duration > 0;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
