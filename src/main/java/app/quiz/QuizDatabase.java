/*
 * Keeps quiz results for books both in the app's SQLite database and in each book's media index.
 * load reads every row of the quiz table once and replays it into the books found through the
 * ScriptureReader. saveScore and saveUnlock first update the book in memory, then append a row,
 * creating the table if it is absent. Rows are only ever inserted, forming a log: S rows carry a
 * score and a date, U rows mark a book unlocked. Errors are logged rather than thrown.
 */
package app.quiz;

import app.main.AiAppBase;
import app.main.DataSource;
import app.publication.Bible;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.db.DbUtils;

import dates.DateFormats;

import app.util.DateUtils;

import quiz.Quiz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

public class QuizDatabase {

    private final Context context;
    private final ScriptureReader progressStore;

    /**
     * Stays true until a load finishes with a non-null database, so a failed load is retried on
     * the next call.
     */
    private boolean firstLoad = true;
    private SQLiteDatabase database;

    public QuizDatabase(Context context, ScriptureReader progressStore) {
        // Only the application context is kept; getHelper casts it to AiAppBase, so the
        // application must be of that type.
        this.context = context.getApplicationContext();
        this.progressStore = progressStore;
    }

    private DataSource getHelper() {
        return ((AiAppBase) this.context).getDataSource();
    }

    private ScriptureReader getProgressStore() {
        return this.progressStore;
    }

    private String formatDate(Date date) {
        // loadScores parses this text back with Quiz.parseDate, so that parser has to accept this
        // format.
        return DateFormats.getDateFormat().format(date);
    }

    private SQLiteDatabase openDatabase() {
        // Opened once and cached for every later call.
        if (this.database == null) {
            this.database = getHelper().getWritableDatabase();
        }
        return this.database;
    }

    public boolean isFirstLoad() {
        return this.firstLoad;
    }

    private String createTableSql() {
        final String libraryTable = "quiz";

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(libraryTable).append(" (");
        sb.append("    id INTEGER PRIMARY KEY, ");
        sb.append("    bc TEXT, ");
        sb.append("    book TEXT, ");
        sb.append("    action TEXT, ");
        sb.append("    score INTEGER, ");
        sb.append("    date DATETIME);");

        return sb.toString();
    }

    private void createTableIfMissing(SQLiteDatabase database) {
        // Only the save methods create the table; loadScores skips a missing one.
        if (!DbUtils.tableExists(database, "quiz")) {
            database.execSQL(this.createTableSql());
        }
    }

    /**
     * Restores persisted quiz scores and unlock states into the books.
     */
    private void loadScores(SQLiteDatabase database) {
        final String libraryTable = "quiz";

        if (DbUtils.tableExists(database, libraryTable)) {
            Cursor cursor = database.rawQuery("SELECT * FROM " + libraryTable, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    String bibleCode = cursor.getString(cursor.getColumnIndexOrThrow("bc"));
                    String bookId = cursor.getString(cursor.getColumnIndexOrThrow("book"));
                    String action = cursor.getString(cursor.getColumnIndexOrThrow("action"));
                    Publication book = this.getProgressStore().findChapter(bibleCode, bookId);
                    // Rows with no action, or whose Bible code and book id match no book, are
                    // skipped.
                    if (action != null && book != null) {
                        // U sets the book finished and S adds the score with its stored date, so
                        // repeated S rows each add a score; any other action is ignored.
                        if (action.equals("U")) {
                            book.getMediaIndex().setFinished(true);
                        } else if (action.equals("S")) {
                            int score = cursor.getInt(cursor.getColumnIndexOrThrow("score"));
                            Date date = Quiz.parseDate(cursor.getString(cursor.getColumnIndexOrThrow("date")));
                            book.getMediaIndex().addScore(score, date);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Loads quiz progress from the app database on first use.
     */
    public void load() {
        // After one successful load, later calls return at once, so rows are not replayed twice
        // into the same books.
        if (!this.isFirstLoad()) {
            return;
        }

        try {
            SQLiteDatabase database = this.openDatabase();
            if (database != null) {
                this.loadScores(database);
                this.firstLoad = false;
            }
        } catch (Exception e) {
            Log.e("AB-Quiz", "Failed to read quiz info from database: " + (e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    /**
     * Records a quiz score for a book in memory and persists it.
     */
    public boolean saveScore(Bible bible, Publication book, int score) {
        Log.i("AB-Quiz", "Saving score to Quiz Database: " + book.getBookId());
        // The book is updated before the write, so the score stays in memory even when saving
        // fails.
        book.getMediaIndex().addScore(score, DateUtils.now());

        try {
            SQLiteDatabase database = this.openDatabase();
            if (database != null) {
                this.createTableIfMissing(database);

                ContentValues contentValues = new ContentValues();
                contentValues.put("bc", bible.getCode());
                contentValues.put("book", book.getBookId());
                contentValues.put("action", "S");
                contentValues.put("score", score);
                // This is a second now() call, so the stored time can differ slightly from the one
                // given to addScore.
                contentValues.put("date", this.formatDate(DateUtils.now()));

                database.insert("quiz", null, contentValues);
           }
        } catch (Exception e) {
            Log.e("AB-Quiz", "Failed to save score to quiz database: " + (e.getMessage() != null ? e.getMessage() : ""));
            // Only a thrown exception gives false; a null database, with nothing written, still
            // returns true.
            return false;
        }
        return true;
    }

    /**
     * Marks a book quiz as unlocked and persists that state.
     */
    public boolean saveUnlock(Bible bible, Publication book) {
        Log.i("AB-Quiz", "Saving Unlock to Quiz Database: " + book.getBookId());
        book.getMediaIndex().setFinished(true);

        try {
            SQLiteDatabase database = this.openDatabase();
            if (database != null) {
                this.createTableIfMissing(database);

                ContentValues contentValues = new ContentValues();
                contentValues.put("bc", bible.getCode());
                contentValues.put("book", book.getBookId());
                contentValues.put("action", "U");
                // Placeholder value, because loadScores does not read the score of U rows.
                contentValues.put("score", 0);
                contentValues.put("date", this.formatDate(DateUtils.now()));

                database.insert("quiz", null, contentValues);
            }
        } catch (Exception e) {
            Log.e("AB-Quiz", "Failed to save to quiz database: " + (e.getMessage() != null ? e.getMessage() : ""));
            return false;
        }
        return true;
    }
}
