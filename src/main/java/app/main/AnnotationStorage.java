/*
 * Maps annotations to and from rows of one SQLite table, reached through the application's data
 * source. Reads and writes catch and log any exception, so a failure gives an empty list or an
 * unsaved change rather than an error for the caller. Loading rebuilds each annotation's reference
 * from the row's columns and the verse number in its element id. Deleting removes the row and then
 * removes the same id from the page in memory. Writes create the table first, while reads and
 * deletes skip a missing one.
 */
package app.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import app.annotation.Annotation;
import app.annotation.AnnotationList;
import app.annotation.AnnotationType;
import app.db.DbUtils;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureReader;
import dates.DateFormats;

/**
 * Keeps the reader's bookmarks, highlights and notes as rows of the annotations table of the app
 * database (one row per annotation, keyed by collection, book, chapter and page element). The
 * table is created on the first write.
 */
public class AnnotationStorage {

    private static final String TABLE = "annotations";

    private final Context context;
    private final ScriptureReader reader;

    /** The reader's library finds the page of an annotation deleted (see deleteAnnotation). */
    public AnnotationStorage(Context context, ScriptureReader reader) {
        // The application context is an AiAppBase, which holds the database helper.
        this.context = context.getApplicationContext();
        this.reader = reader;
    }

    private SQLiteDatabase getDatabase() {
        // Every caller runs this inside a try block, so a failing cast or database open is logged
        // there instead of propagating.
        return ((AiAppBase) context).getDataSource().getWritableDatabase();
    }

    private void createTableIfMissing(SQLiteDatabase db) {
        if (!DbUtils.tableExists(db, TABLE)) {
            // Column bc holds the collection id, book the book id, chapter the chapter number and
            // element the page element ids, matching what addAnnotation writes and what query
            // filters on.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "    id INTEGER PRIMARY KEY, "
                    + "    type TEXT, "
                    + "    bc TEXT, "
                    + "    book TEXT, "
                    + "    chapter INTEGER, "
                    + "    element TEXT, "
                    + "    text TEXT, "
                    + "    color INTEGER, "
                    + "    created DATETIME, "
                    + "    modified DATETIME);");
        }
    }

    private static String formatDate(Date date) {
        return DateFormats.getDateFormat().format(date);
    }

    private static Date parseDate(String text) {
        try {
            // A null or unparsable text gives a null date instead of an exception.
            return text != null ? DateFormats.getDateFormat().parse(text) : null;
        } catch (ParseException e) {
            return null;
        }
    }

    /** Every stored annotation, with its reference (collection, book, chapter, verse). */
    public AnnotationList loadAnnotations() {
        return query(null, null);
    }

    /** The stored annotations of one page. */
    public AnnotationList loadAnnotations(Bible bible, Publication book, Chapter chapter) {
        // The chapter number is passed as a string, the form that SQLite selection arguments take.
        return query("bc = ? AND book = ? AND chapter = ?",
                new String[] {bible.getId(), book.getId(), Integer.toString(chapter.getNumber())});
    }

    private AnnotationList query(String where, String[] args) {
        AnnotationList annotations = new AnnotationList();
        try {
            SQLiteDatabase db = getDatabase();
            if (DbUtils.tableExists(db, TABLE)) {
                // Rows come sorted by id, and a null selection returns every row.
                Cursor cursor = db.query(TABLE, null, where, args, null, null, "id");
                while (cursor.moveToNext()) {
                    annotations.add(readRow(cursor));
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("AB-Annotations", "Failed to read annotations: " + e.getMessage());
        }
        return annotations;
    }

    private Annotation readRow(Cursor cursor) {
        AnnotationType type = AnnotationType.fromName(cursor.getString(cursor.getColumnIndexOrThrow("type")));
        String element = cursor.getString(cursor.getColumnIndexOrThrow("element"));
        Annotation annotation = new Annotation(type, element, parseDate(cursor.getString(cursor.getColumnIndexOrThrow("created"))));
        annotation.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        annotation.setText(cursor.getString(cursor.getColumnIndexOrThrow("text")));
        annotation.setColor(cursor.getInt(cursor.getColumnIndexOrThrow("color")));
        annotation.setDateModified(parseDate(cursor.getString(cursor.getColumnIndexOrThrow("modified"))));
        String collectionId = cursor.getString(cursor.getColumnIndexOrThrow("bc"));
        String bookId = cursor.getString(cursor.getColumnIndexOrThrow("book"));
        int chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
        // The verse is the number in the element id: "16", "v16" and "v16a" give 16.
        String verse = element != null ? element.replaceAll("^v?(\\d+).*$", "$1") : "";
        // An element id with no leading number, such as "p3", passes through the pattern unchanged
        // and fails the digit test, so the verse is empty.
        Reference reference = new Reference(collectionId, bookId, chapter, verse.matches("\\d+") ? verse : "");
        reference.setElementId(element);
        annotation.setReference(reference);
        return annotation;
    }

    /** Stores a new annotation of that page, or the changes to one already stored. */
    public void addAnnotation(Bible bible, Publication book, Chapter chapter, Annotation annotation) {
        try {
            SQLiteDatabase db = getDatabase();
            createTableIfMissing(db);
            ContentValues values = new ContentValues();
            values.put("type", annotation.getType().getName());
            values.put("bc", bible.getId());
            values.put("book", book.getId());
            // With no chapter, the row records chapter 0.
            values.put("chapter", chapter != null ? chapter.getNumber() : 0);
            values.put("element", annotation.getElementIds());
            values.put("text", annotation.getText());
            values.put("color", annotation.getColor());
            // Missing dates are filled with the time of saving; for example, a new annotation with
            // no created date gets the current time.
            values.put("created", formatDate(annotation.getDateCreated() != null ? annotation.getDateCreated() : new Date()));
            values.put("modified", formatDate(annotation.getDateModified() != null ? annotation.getDateModified() : new Date()));
            // An id above zero means the row exists and is updated in place. Otherwise insert
            // gives the new row id, or -1 on failure, which leaves the annotation to be inserted
            // again on its next save.
            if (annotation.getId() > 0) {
                db.update(TABLE, values, "id = ?", new String[] {Long.toString(annotation.getId())});
            } else {
                annotation.setId(db.insert(TABLE, null, values));
            }
        } catch (Exception e) {
            Log.e("AB-Annotations", "Failed to save annotation: " + e.getMessage());
        }
    }

    /** Stores the page's new annotations; the highlights the page dropped (a pen changed or cleared) go first. */
    public void addAnnotations(Bible bible, Publication book, Chapter chapter, AnnotationList annotations) {
        if (chapter != null) {
            // The dropped highlights are taken before the new ones are written, so a changed
            // highlight's old row is gone before its replacement is stored.
            removeAnnotations(bible, book, chapter, chapter.takeRemovedHighlights());
        }
        for (Annotation annotation : annotations) {
            addAnnotation(bible, book, chapter, annotation);
        }
    }

    public void removeAnnotations(Bible bible, Publication book, Chapter chapter, AnnotationList annotations) {
        // Each annotation is deleted by its own id alone.
        for (Annotation annotation : annotations) {
            deleteAnnotation(annotation);
        }
    }

    /** Removes the stored row of the annotation; one never saved has none. */
    public void deleteAnnotation(Annotation annotation) {
        if (annotation.getId() > 0) {
            try {
                SQLiteDatabase db = getDatabase();
                if (DbUtils.tableExists(db, TABLE)) {
                    db.delete(TABLE, "id = ?", new String[] {Long.toString(annotation.getId())});
                }
            } catch (Exception e) {
                Log.e("AB-Annotations", "Failed to delete annotation: " + e.getMessage());
            }
            dropFromPage(annotation);
        }
    }

    /**
     * The page of the annotation, once its annotations are read, loses it too (a list's copy is
     * another object of the same id) and is written again, so it no longer shows it.
     */
    private void dropFromPage(Annotation annotation) {
        Reference reference = annotation.getReference();
        // The page is found through the reference's collection, book and chapter; a missing step
        // anywhere in that chain leaves memory untouched.
        Bible bible = reference != null && reader != null ? reader.getBook(reference.getCollectionId()) : null;
        Publication book = bible != null ? bible.getBook(reference.getBookId()) : null;
        Chapter page = book != null ? book.findPage(reference.getChapter()) : null;
        // A page whose annotations were never loaded is left alone, since it will read the table,
        // already without the row, when it loads them.
        if (page != null && page.hasAnnotationsLoaded()) {
            // For example, deleting from the notes list removes the page's own object that has the
            // same id.
            page.getAnnotations().removeIf(kept -> kept.getId() == annotation.getId());
            page.invalidate();
        }
    }
}
