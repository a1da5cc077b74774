package app.publication;

import app.model2.AssetKind;
import app.model2.AudioFile;
import app.model2.AudioFileList;
import theme.ThemeTarget;
import app.util.StringUtils;

/**
 * The audio section of one page (chapter) of a book: its audio file (or one file per phrase),
 * the timing labels read for it, its duration and background, and the caption and text the
 * app definition gives it. Page 0 is the book's title (introduction) section.
 */
public class ParseContext extends MediaInfo {

    private int number;
    private AudioFileList audioFiles;
    private BackgroundType backgroundType;
    private ThemeTarget themeTarget;
    private String caption;
    private String text;
    private String bibleId;
    private Publication book;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getChapter() {
        return number;
    }

    public AudioFileList getAudioFiles() {
        if (audioFiles == null) {
            audioFiles = new AudioFileList();
        }
        return audioFiles;
    }

    /** The section's audio file, created on first use. */
    public AudioFile getAudioFile() {
        return getAudioFiles().getAudioFile("");
    }

    public AudioFile getAudio() {
        return getAudioFile();
    }

    public AudioFile getDefaultAudio() {
        return getAudioFile();
    }

    public AudioFile getMedia() {
        return getAudioFile();
    }

    public String getFileName() {
        return hasAudioFile() ? getAudioFile().getFileName() : "";
    }

    public boolean hasMultipleFiles() {
        return audioFiles != null && audioFiles.size() > 1;
    }

    public boolean hasAudioFile() {
        return audioFiles != null && !audioFiles.isEmpty() && StringUtils.isNotEmpty(getAudioFile().getFileName());
    }

    public boolean hasAudio() {
        return hasAudioFile() || hasMultipleFiles();
    }

    /** A section counts once it has audio to play. */
    public boolean isActive() {
        return hasAudio();
    }

    public boolean hasKind(AssetKind kind) {
        return hasAudioFile() && getAudioFile().getKind() == kind;
    }

    /** The title section is the one of page 0, the book's introduction. */
    public boolean isTitle() {
        return number == 0;
    }

    /** A section the app definition gives its own text. */
    public boolean isFlagged() {
        return StringUtils.isNotEmpty(text);
    }

    /** The duration in ms: the one set, else the timings', else the audio file's. */
    @Override
    public long getDuration() {
        long duration = super.getDuration();
        if (duration <= 0 && hasAudioFile()) {
            duration = getAudioFile().getDuration();
        }
        return duration;
    }

    /** "[[h:]m:]s[.fff]", e.g. "1:02.5" is 62500 ms. */
    public void setDuration(String duration) {
        double total = 0;
        for (String part : duration.trim().split(":")) {
            try {
                total = total * 60 + Double.parseDouble(part);
            } catch (NumberFormatException e) {
                return;
            }
        }
        setDurationMillis(Math.round(total * 1000));
    }

    public BackgroundType getBackgroundType() {
        return backgroundType;
    }

    public void setBackground(BackgroundType backgroundType) {
        this.backgroundType = backgroundType;
    }

    public void setThemeTarget(ThemeTarget themeTarget) {
        this.themeTarget = themeTarget;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The collection and the book the section belongs to (set as the app definition is read). */
    public void setOwner(String bibleId, Publication book) {
        this.bibleId = bibleId;
        this.book = book;
    }

    public String getBibleId() {
        return bibleId;
    }

    /** The book of the section: its settings (its mode) apply to the section's text. */
    public Publication getSettings() {
        return book;
    }

    // ----- timings -----

    public AudioTiming getDocument() {
        return getTimings();
    }

    public VerseWriter createVerseWriter(String start, String end) {
        return getTimings().addLabel(start, end);
    }

    public VerseList getVerses() {
        return getTimings().getVerses();
    }

    public VerseIndex getVerseIndex() {
        return getTimings().getVerseIndex();
    }

    /** Ready once timings have been read for the section. */
    public boolean isReady() {
        return isTimed();
    }
}
