/*
 * Abstract, with only static members.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Helpers for the app's SQLite database.
 */
public abstract class DbUtils {

    /** True when the database has a table of that name. */
    public static boolean tableExists(SQLiteDatabase db, String tableName) {
        // Checks sqlite_master for a table row with that name, passing the name as a bound
        // argument rather than as part of the SQL text; any returned row means the table exists.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[] {tableName});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }
}
