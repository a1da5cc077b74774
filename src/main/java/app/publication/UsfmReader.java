/*
 * Turns a book's raw text into page texts by chapter, keyed by the "\c" number, plus front-matter
 * items through readFront. It also fills the quiz when the book is one. read() runs the steps in a
 * fixed order: split chapters, read the front, read the quiz, then applyDefaults. tokenize() is
 * the shared tokenizer: markers at line starts and inline "\v" become Tokens, and the front and
 * other callers walk these.
 */
package app.publication;

import app.util.StringUtils;
import markup.SectionKind;
import app.model2.ImageFiles;
import quiz.Answer;
import quiz.Question;
import quiz.Quiz;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the text of a book file into its Publication.
 * <ul>
 * <li>USFM: the lines before the first "\c" give the book id, its headers, titles and
 * introduction (Publication.addTextItem); each chapter, from its "\c N" line on, becomes the
 * text of page N (Publication.applyMarkers).</li>
 * <li>HTML (format="html" in the app definition): the whole text goes to HtmlConverter.</li>
 * <li>A quiz book (type="quiz") is USFM whose custom markers fill the book's Quiz:
 * "\zq" a question, "\zr" a right and "\zw" a wrong answer to it, "\zqh" its hint,
 * "\zf 0-1 text" the feedback for a score from 0 to 1, "\zpm" the pass mark ("60%"),
 * "\ze" the explanation of the answer before it (of the question before any answer).</li>
 * </ul>
 */
public class UsfmReader {

    /**
     * "id" is not listed, so kindsOf gives it no kind; "rem", "mt" and "i" tags are sorted before
     * this list is checked.
     */
    private static final String[] HEADER_TAGS = {"ide", "usfm", "sts", "h", "h1", "h2", "h3", "toc1", "toc2", "toc3", "toca1", "toca2", "toca3"};

    public static void read(Publication publication, String text) {
        // HTML is not split into chapters; the whole text is stored as page "1", and applyDefaults
        // still runs.
        if (publication.getFormat() == Format.HTML) {
            publication.getMarkers().add("1", text);
            publication.applyDefaults();
            return;
        }
        // The BOM is removed first; otherwise the first line would not start with "\" and its
        // marker would be missed.
        List lines = StringUtils.splitLines(StringUtils.removeBom(text), '\n');
        StringBuilder front = new StringBuilder();
        StringBuilder chapter = null;
        String chapterId = null;
        for (Iterator it = lines.iterator(); it.hasNext(); ) {
            // Trimming lets indented markers count as line starts.
            String line = ((String) it.next()).trim();
            String marker = markerOf(line);
            // A new "\c" closes the chapter being built and stores it under its own id before the
            // next one starts.
            if (marker.equals("c")) {
                if (chapter != null) {
                    publication.getMarkers().add(chapterId, chapter.toString());
                }
                // "\c 3" gives id "3"; a bare "\c" gives id "". A line like "\c3" has marker "c3"
                // and is not a chapter.
                chapterId = firstWord(line.substring(2).trim());
                chapter = new StringBuilder();
            }
            // The "\c" line itself opens the new chapter's text, because the builder was replaced
            // just above.
            if (chapter != null) {
                chapter.append(line).append('\n');
            } else {
                front.append(line).append('\n');
            }
        }
        // The last chapter has no following "\c" to flush it, so it is stored here.
        if (chapter != null) {
            publication.getMarkers().add(chapterId, chapter.toString());
        }
        readFront(publication, front.toString());
        // readQuiz scans every line, front and chapters alike. A quiz with no "\c" stores its
        // front text as page "1", so the book still has a page.
        if (publication.isQuizMode()) {
            readQuiz(publication.getMediaIndex(), lines);
            if (chapter == null) {
                publication.getMarkers().add("1", front.toString());
            }
        }
        // Runs last so it sees the pages, names and quiz already set.
        publication.applyDefaults();
    }

    /**
     * The lines before the first chapter: id, headers, titles and introduction. The book takes
     * its name ("\h") and short name ("\toc2") from them when the app definition gives none.
     */
    private static void readFront(Publication publication, String front) {
        // Collects introduction and major-title tokens rebuilt as USFM lines, e.g. "\ip text", for
        // the introduction entry.
        StringBuilder intro = new StringBuilder();
        for (Iterator it = tokenize(front).iterator(); it.hasNext(); ) {
            Token token = (Token) it.next();
            String tag = token.getTag();
            // tokenize splits an "\id" line's book code into the token's value, so "\id JHN
            // English" is joined back to "JHN English".
            String text = tag.equals("id") ? token.getNumber() + " " + token.getText() : token.getText();
            EnumSet kinds = kindsOf(tag);
            // Every token is added, including unmarked text with tag "" and tags that get no kind.
            publication.addTextItem(null, tag, kinds, text.trim());
            if (kinds.contains(SectionKind.INTRODUCTION) || kinds.contains(SectionKind.MAJOR_TITLE)) {
                intro.append('\\').append(tag).append(' ').append(text.trim()).append('\n');
            }
            // Only the first "\h" or "\h1" is used, and only when no book name is set; once set,
            // later ones are skipped.
            if ((tag.equals("h") || tag.equals("h1")) && StringUtils.isEmpty(publication.getBookName())) {
                publication.setBookName(text.trim());
            }
            if (tag.equals("toc2") && !publication.hasShortTitle()) {
                publication.setShortTitle(text.trim());
            }
        }
        // Without an introduction entry the gathered text is dropped.
        if (publication.hasIntroduction()) {
            publication.getIntroductionEntry().setContent(intro.toString());
        }
    }

    private static EnumSet kindsOf(String tag) {
        EnumSet kinds = EnumSet.noneOf(SectionKind.class);
        // Order matters: "rem" and "mt" are tested before the "i" prefix and the header list, and
        // any tag matching none of them gets an empty set.
        if (tag.equals("rem")) {
            kinds.add(SectionKind.COMMENT);
        } else if (tag.startsWith("mt")) {
            kinds.add(SectionKind.MAJOR_TITLE);
        } else if (tag.startsWith("i") && !tag.equals("id") && !tag.equals("ide")) {
            kinds.add(SectionKind.INTRODUCTION);
        } else {
            for (String header : HEADER_TAGS) {
                if (header.equals(tag)) {
                    kinds.add(SectionKind.BOOK_HEADER);
                }
            }
        }
        return kinds;
    }

    private static void readQuiz(Quiz quiz, List lines) {
        // Cleared first, so reading the book again does not add to the previous questions.
        quiz.reset();
        Question question = null;
        Answer answer = null;
        for (Iterator it = lines.iterator(); it.hasNext(); ) {
            String line = ((String) it.next()).trim();
            String marker = markerOf(line);
            // The text starts after the marker and one separator: "\zq Who?" gives "Who?", and a
            // bare "\zq" gives "".
            String text = line.length() > marker.length() + 1 ? line.substring(marker.length() + 1).trim() : "";
            if (marker.equals("zq")) {
                question = quiz.addQuestion(text);
                // Clearing the answer makes a "\ze" right after a question explain the question.
                answer = null;
            } else if ((marker.equals("zr") || marker.equals("zw")) && question != null) {
                // An answer is its text, or the picture an image file name gives.
                answer = question.addAnswer(text, marker.equals("zr"));
                if (ImageFiles.isImageFile(text)) {
                    answer.setImage(text);
                } else if (!answer.hasText()) {
                    answer.setText(text);
                }
            } else if (marker.equals("ze") && question != null) {
                // The explanation of the answer before it, or of the question before any answer.
                if (answer != null) {
                    answer.setExplanation(text);
                } else {
                    question.setExplanation(text);
                }
            } else if (marker.equals("zqh") && question != null) {
                question.setHint(text);
            } else if (marker.equals("zpm")) {
                quiz.setPassMark(text);
            } else if (marker.equals("zf")) {
                // "\zf 0-1 Well done" gives range "0-1", so from 0, to 1, feedback "Well done". A
                // single number such as "1" gives from = to = 1.
                String range = firstWord(text);
                int dash = range.indexOf('-');
                int from = StringUtils.toInt(dash > 0 ? range.substring(0, dash) : range);
                int to = StringUtils.toInt(dash > 0 ? range.substring(dash + 1) : range);
                quiz.getFeedback().addFeedback(text.substring(range.length()).trim(), from, to);
            }
        }
    }

    /**
     * Splits USFM into tokens: one for each marker that starts a line, and one for each verse
     * ("\v N") wherever it stands. The number of a "c" or "v" marker is the token's value; the
     * rest, character markers and notes included, is its text. Lines without a marker join the
     * token before them.
     */
    public static TokenList tokenize(String usfm) {
        TokenList tokens = new TokenList();
        String marker = null;
        StringBuilder text = new StringBuilder();
        List lines = StringUtils.splitLines(usfm, '\n');
        for (Iterator it = lines.iterator(); it.hasNext(); ) {
            String line = ((String) it.next()).trim();
            String lineMarker = markerOf(line);
            // A figure (\fig ...\fig*) at a line's start stays in the text before it, as one inside a line does
            if (lineMarker.length() > 0 && !lineMarker.endsWith("*") && !lineMarker.equals("fig")) {
                if (marker != null) {
                    addTokens(tokens, marker, text.toString());
                }
                marker = lineMarker;
                text.setLength(0);
                // Skips "\", the marker and one separator, so "\p text" gives "text"; Math.min
                // keeps a bare "\p" from overrunning.
                text.append(line.substring(Math.min(line.length(), lineMarker.length() + 2)));
            } else if (line.length() > 0) {
                // Continuation lines are joined with one space.
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(line);
                // Text before any marker is kept as a token with marker "".
                if (marker == null) {
                    marker = "";
                }
            }
        }
        // The last token has no following marker to flush it.
        if (marker != null) {
            addTokens(tokens, marker, text.toString());
        }
        return tokens;
    }

    /** Adds the token of the marker, and one for each "\v" inside its text. */
    private static void addTokens(List tokens, String marker, String text) {
        // "\\v\s+" only matches "\v" followed by whitespace, so "\vp 1" is not split. "\p \v 1 In
        // \v 2 And" gives a "p" token with empty text and "v" tokens "1" and "2".
        String[] parts = text.split("\\\\v\\s+", -1);
        addToken(tokens, marker, parts[0]);
        for (int i = 1; i < parts.length; i++) {
            addToken(tokens, "v", parts[i]);
        }
    }

    private static void addToken(List tokens, String marker, String text) {
        String rest = text.trim();
        String value = "";
        // For "c", "v" and "id" the first word is the value, e.g. "\id JHN English" gives value
        // "JHN" and text "English".
        if (marker.equals("c") || marker.equals("v") || marker.equals("id")) {
            value = firstWord(rest);
            rest = rest.substring(value.length()).trim();
        }
        // An unmarked token with no text is dropped; a marked one is kept even when empty, e.g. a
        // bare "\p".
        if (marker.length() > 0 || rest.length() > 0) {
            tokens.add(new Token(marker, value, rest));
        }
    }

    /** The marker a line starts with, e.g. "p" for "\p", "" for a line without one. */
    private static String markerOf(String line) {
        if (!line.startsWith("\\")) {
            return "";
        }
        int end = 1;
        // Stops at whitespace or a following "\", so "\p\v 1" gives "p"; a lone "\" gives "".
        while (end < line.length() && !Character.isWhitespace(line.charAt(end)) && line.charAt(end) != '\\') {
            end++;
        }
        return line.substring(1, end);
    }

    private static String firstWord(String text) {
        int space = 0;
        // Leading whitespace gives ""; callers pass trimmed text.
        while (space < text.length() && !Character.isWhitespace(text.charAt(space))) {
            space++;
        }
        return text.substring(0, space);
    }
}
