/*
 * Collects chapter-to-file-name records in memory and later applies them to existing rows of the
 * audio downloads table in one pass. recordDownload only builds the chapter's key and new name and
 * appends them to the pending list. flush opens the writable database, updates each matching row
 * and then empties the list, so nothing reaches the database until it is called.
 */
package audio.download;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.db.DbUtils;
import app.main.DataSource;
import app.publication.Bible;
import app.publication.Publication;
import app.publication.Reference;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the file name the audio server gives for a chapter in the audio downloads table, so a
 * recorded download keeps the name of the file the server serves now. Records are kept until
 * flush writes them.
 */
public class DownloadTracker {
    private static final String TABLE = "audio_downloads";
    private final DataSource dataSource;
    /**
     * Kept in recording order with bc, book, chapter and filename; when two records name the same
     * chapter, the later one is applied last and wins.
     */
    private final List<ContentValues> pending = new ArrayList<>();

    public DownloadTracker(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void recordDownload(Bible bible, Publication publication, Reference reference, String fileName) {
        ContentValues values = new ContentValues();
        // The reference's own codes come first; the bible's id and the publication's book id are
        // the fallback key parts.
        values.put("bc", reference.hasBibleCode() ? reference.getBibleCode() : bible.getId());
        values.put("book", reference.hasBookName() ? reference.getBookName() : publication.getBookId());
        values.put("chapter", reference.getChapter());
        values.put("filename", fileName);
        pending.add(values);
    }

    /** Writes the records kept to the rows of their chapters. */
    public void flush() {
        if (pending.isEmpty()) {
            return;
        }
        try {
            SQLiteDatabase db = dataSource.getWritableDatabase();
            // Without the table nothing is written, yet the records are still cleared below.
            if (DbUtils.tableExists(db, TABLE)) {
                for (ContentValues values : pending) {
                    ContentValues update = new ContentValues();
                    update.put("filename", values.getAsString("filename"));
                    // An update, not an insert: a chapter with no row in the table still has none
                    // afterwards.
                    db.update(TABLE, update, "bc = ? AND book = ? AND chapter = ?",
                            new String[] {values.getAsString("bc"), values.getAsString("book"), values.getAsString("chapter")});
                }
            }
        } catch (Exception e) {
            Log.e("AB-Media", "Failed to record audio download: " + e.getMessage());
        }
        // Runs after success and failure alike, so a failed batch is dropped rather than kept for
        // the next flush.
        pending.clear();
    }
}
