/*
 * Backs the app's SQLite database and reads its asset files: reading plans, the verse of the day
 * and book texts. The reader and selector screens call the load and record methods to make sure a
 * book's text has been read before they list its chapters or verses. Books are read through
 * LibraryLoader. Each publication's loaded flag keeps that read from happening twice. The flag is
 * skipped only when loadChapter is asked to reload.
 */
package app.main;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import app.audio.AudioController;
import app.planmodel.Plan;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.LibraryLoader;
import app.publication.Publication;
import app.ui.HostCallbacks;
import app.ui.TextRenderer;
import app.util.StringUtils;

/**
 * The app's data: the SQLite database shared by the quiz scores, reading plans, annotations and
 * downloads, and the texts of the reading plans. Each user of the database creates its own tables
 * when it first writes (see DbUtils.tableExists), so a new database starts empty.
 */
public class DataSource extends SQLiteOpenHelper implements HostCallbacks {

    private static final String DATABASE_NAME = "app.db";
    /**
     * Because onUpgrade does nothing, raising this number would only trigger the empty onUpgrade;
     * existing tables would stay as they are.
     */
    private static final int DATABASE_VERSION = 1;

    private final Context context;

    public DataSource(Context context) {
        // Passing a null cursor factory makes SQLite use its default cursors; the database file is
        // created lazily when it is first opened.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created by their users on first write.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only version.
    }

    /**
     * Reads the days and readings of a plan from its text files in the assets (the file names
     * the app definition gives, one a line). Each line of a file is a day number, a tab and a
     * reading, e.g. "1\tJHN 1:1-18"; the lines of a day give its readings in order.
     */
    public void loadPlan(Plan plan) {
        // The plan's text lists asset file names, one per line, and they are read in that order,
        // so a day's readings run on across files in file order.
        for (String fileName : StringUtils.splitLines(plan.getText())) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(fileName.trim()), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    // A line needs a tab after at least one character; blank lines, lines without
                    // a tab and lines starting with a tab are skipped.
                    if (tab > 0) {
                        int day = StringUtils.toInt(line.substring(0, tab).trim());
                        // Days are looked up by number rather than position, so "3\tX" before
                        // "1\tY" still files each reading under its own day.
                        plan.getOrCreateDay(day).addItem(line.substring(tab + 1).trim());
                    }
                }
            } catch (IOException e) {
                // Days read before the failure stay in the plan, but setLoaded below is never
                // reached, so the plan is left marked as not loaded.
                throw new IllegalStateException("Cannot read plan " + fileName, e);
            }
        }
        // Set only after every file has been read without error.
        plan.setLoaded(true);
    }

    /**
     * The reference of the verse of the day (e.g. "JHN 3:16"): the line of the assets file
     * verse-of-the-day.txt (one reference a line) for the day of the year, the list starting over
     * when it has fewer lines; null when the app has no such file.
     */
    public String getVerseForDate(app.util.SimpleDate date) {
        // The whole file is read on every call; nothing is cached between dates.
        java.util.List<String> verses = new java.util.ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("verse-of-the-day.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    verses.add(line.trim());
                }
            }
        } catch (IOException e) {
            // An error partway through the read also lands here, so a partly read file gives null
            // rather than a verse.
            return null;
        }
        // Day of year is 1-based, hence the minus one; with 100 lines, day 150 gives (149 % 100) =
        // index 49, the 50th line.
        return verses.isEmpty() ? null : verses.get((date.getDayOfYear() - 1) % verses.size());
    }

    /** Reads a book's text from the assets into its pages (see LibraryLoader.loadBook), once. */
    public void loadBook(Bible bible, Publication publication) {
        // The publication's own loaded flag guards the read, so repeated opens of the same book
        // read the assets only once.
        if (!publication.isLoaded()) {
            new LibraryLoader(context.getAssets()).loadBook(bible, publication);
        }
    }

    /** Reads a book's text unless it has been read, so its chapters can be found. */
    public void loadPublication(Bible bible, Publication publication) {
        loadBook(bible, publication);
    }

    /**
     * Reads the text of the chapter's book unless it has been read (or again, with reload), and
     * the timings of the chapter's audio, whose verses a verse image shares as a video.
     */
    public void loadChapter(Bible bible, Publication publication, Chapter chapter, boolean reload) {
        // With reload true the book is read again even when already loaded.
        if (reload || !publication.isLoaded()) {
            new LibraryLoader(context.getAssets()).loadBook(bible, publication);
        }
        // The chapter's audio timings are read on every call, whether or not the book text was
        // read.
        app.audio.TimingFile.load(context.getAssets(), chapter.getParseContext());
    }

    /** Draws the verse pictures (text on an image). */
    public TextRenderer getTextRenderer() {
        return new TextRenderer(context);
    }

    /** A book picked in the book selector: its text is read, so its chapters can be listed. */
    public void recordBookOpened(Bible bible, Publication publication) {
        // A null publication is ignored, so a selector event with no book picked does nothing.
        if (publication != null && !publication.isLoaded()) {
            loadBook(bible, publication);
        }
    }

    /** The reader's audio (on or off), which the app holds. */
    public AudioController getAudioController() {
        // The cast assumes the application object is a ReaderApp, which holds the single
        // AudioController shared by all screens.
        return ((ReaderApp) context.getApplicationContext()).getAudioController();
    }

    /** A chapter picked in the chapter selector: its book's text is read, so its verses can be listed. */
    public void recordVerseView(Bible bible, Publication publication, Chapter chapter) {
        recordBookOpened(bible, publication);
    }
}
