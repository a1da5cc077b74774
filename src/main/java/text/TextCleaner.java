/*
 * Turns one chapter into trimmed phrases held in the phrases list, which each process call clears
 * and refills. Markers are stripped when asked, and the phrase ends come from the options or else
 * the app settings. Each piece is then passed through addPhrase.
 */
package text;

import java.util.ArrayList;
import java.util.List;

import app.publication.Chapter;
import app.publication.Publication;
import app.theme.AppSettings;

/**
 * Splits a chapter's text into the phrases audio is read in: the text (with its USFM markers
 * removed when plain text is asked for) is cut after each phrase-end character.
 */
public class TextCleaner {
    private final TextCleanerOptions options;
    private final AppSettings settings;
    private final List<String> phrases = new ArrayList<>();

    public TextCleaner(TextCleanerOptions options, AppSettings settings) {
        this.options = options;
        this.settings = settings;
    }

    public void process(Publication book, Chapter chapter) {
        phrases.clear();
        // A missing chapter or missing content gives empty text, so the list ends up empty.
        String text = chapter != null && chapter.getContent() != null ? chapter.getContent() : "";
        if (options.isPlainText()) {
            // "\v 3 " and the like go; so do the closing markers ("\wj*").
            text = text.replaceAll("\\\\[a-z]+[0-9]*\\*?(\\s+[0-9]+[a-z]?)?\\s?", " ");
        }
        // Without phrase ends in the options, the app definition's are used.
        String ends = options.getPhraseEndChars();
        if (ends.isEmpty() && settings != null) {
            ends = settings.getFeatures().getString("audio-phrase-end-chars", "");
        }
        // Spaces are dropped, so ". ? !" becomes ".?!" and a space can never end a phrase.
        ends = ends.replace(" ", "");
        StringBuilder phrase = new StringBuilder();
        // The end character stays with its phrase: with ends ".?", the text "Go. Now? Yes" gives
        // "Go.", "Now?" and, after the loop, "Yes".
        for (char c : text.toCharArray()) {
            phrase.append(c);
            if (ends.indexOf(c) >= 0) {
                addPhrase(phrase.toString());
                phrase.setLength(0);
            }
        }
        addPhrase(phrase.toString());
    }

    private void addPhrase(String phrase) {
        // Runs of whitespace become one space and blank pieces are dropped, so the space left by a
        // removed marker or two ends in a row adds nothing.
        String clean = phrase.replaceAll("\\s+", " ").trim();
        if (!clean.isEmpty()) {
            phrases.add(clean);
        }
    }
}
