/*
 * Persists reading-plan state, chosen setup features and completed items in three SQLite tables,
 * and replays them onto the in-memory plans held by the ScriptureReader. restorePlans reads
 * plan_state first, then plan_setup and plan_progress; the latter two are applied only to plans
 * that are started, so the state must be loaded before them. The save methods create any missing
 * table before writing. When a plan's saved state is stopped or completed, its progress and setup
 * rows are deleted. The writable database is fetched lazily from the application's DataSource and
 * kept for later calls.
 */
package app.plans;

import app.main.AiAppBase;
import app.main.DataSource;

import app.planmodel.Plan;
import app.planmodel.PlanDay;
import app.planmodel.PlanItem;
import app.planmodel.PlanItemRef;
import app.planmodel.PlanList;
import app.planmodel.PlanState;

import app.model2.Feature;

import app.db.DbUtils;

import app.publication.ScriptureReader;

import app.util.DateUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class PlanDatabase {

    private final ScriptureReader planManager;
    private final Context context;
    /**
     * Null until the first getDatabase call, then reused by every read and write.
     */
    private SQLiteDatabase database;

    public PlanDatabase(Context context, ScriptureReader planManager) {
        // The application context is kept because getAppData casts it to AiAppBase to reach the
        // DataSource.
        this.context = context.getApplicationContext();
        this.planManager = planManager;
    }

    /**
     * Rows are only ever inserted, one per savePlanState call, so a plan can have many rows;
     * loadState applies them in the order returned, and the last row read for a plan decides its
     * state and date.
     */
    private String stateTableSql() {
        return "CREATE TABLE plan_state (" +
                "    id INTEGER PRIMARY KEY, " +
                "    plan_id TEXT, " +
                "    state TEXT, " +
                "    date DATETIME);";
    }

    /**
     * A completed item is identified by its day number and its position in that day's item list,
     * the same pair loadProgress uses to find it again.
     */
    private String progressTableSql() {
        return "CREATE TABLE plan_progress (" +
                "    id INTEGER PRIMARY KEY, " +
                "    plan_id TEXT, " +
                "    day INTEGER, " +
                "    item_index INTEGER, " +
                "    date DATETIME);";
    }

    private String setupTableSql() {
        return "CREATE TABLE plan_setup (" +
                "    id INTEGER PRIMARY KEY, " +
                "    plan_id TEXT, " +
                "    feature TEXT, " +
                "    value TEXT);";
    }

    /**
     * Each table is created only when absent, so calling this before every write leaves existing
     * rows untouched.
     */
    private void createTables(SQLiteDatabase db) {
        if (!DbUtils.tableExists(db, "plan_state")) {
            String sql = stateTableSql();
            db.execSQL(sql);
        }
        if (!DbUtils.tableExists(db, "plan_progress")) {
            String sql = progressTableSql();
            db.execSQL(sql);
        }
        if (!DbUtils.tableExists(db, "plan_setup")) {
            String sql = setupTableSql();
            db.execSQL(sql);
        }
    }

    /**
     * The table check makes this a no-op when nothing was ever saved, since deleting from a
     * missing table would throw.
     */
    private void deleteProgress(Plan plan) {
        SQLiteDatabase db = getDatabase();
        if (db != null && DbUtils.tableExists(db, "plan_progress")) {
            String stmt = "DELETE FROM plan_progress WHERE plan_id = ?";
            db.execSQL(stmt, new Object[] {plan.getId()});
        }
    }

    private void deleteSetup(Plan plan) {
        SQLiteDatabase db = getDatabase();
        if (db != null && DbUtils.tableExists(db, "plan_setup")) {
            String stmt = "DELETE FROM plan_setup WHERE plan_id = ?";
            db.execSQL(stmt, new Object[] {plan.getId()});
        }
    }

    /**
     * Requires the application object to be an AiAppBase, otherwise the cast throws
     * ClassCastException.
     */
    private DataSource getAppData() {
        AiAppBase app = (AiAppBase) context;
        return app.getDataSource();
    }

    /**
     * Dates are stored as text in the plan's shared format so that parseStateDate can read them
     * back in loadState.
     */
    private String formatDate(Date date) {
        return Plan.getDateFormat().format(date);
    }

    private String formatNow() {
        return formatDate(DateUtils.now());
    }

    private ScriptureReader getPlanManager() {
        return planManager;
    }

    private SQLiteDatabase getDatabase() {
        if (database == null) {
            database = getAppData().getWritableDatabase();
        }
        return database;
    }

    /**
     * Marks saved items completed on each started plan, loading the plan's days first if needed so
     * getDay can find them.
     */
    private void loadProgress(SQLiteDatabase db) {
        if (DbUtils.tableExists(db, "plan_progress")) {
            PlanList planList = getPlanManager().getPlans();
            for (Plan plan : planList) {
                if (plan.isStarted()) {
                    if (!plan.isLoaded())
                        getAppData().loadPlan(plan);
                    String q = "SELECT * FROM plan_progress WHERE plan_id = ?";
                    Cursor cursor = db.rawQuery(q, new String[] {plan.getId()});
                    // An empty result skips the do-while entirely, because moveToFirst would fail
                    // on an empty cursor and the body would read nothing.
                    int numResults = cursor.getCount();
                    if (numResults > 0) {
                        cursor.moveToFirst();
                        do {
                            int day = cursor.getInt(cursor.getColumnIndexOrThrow("day"));
                            int item = cursor.getInt(cursor.getColumnIndexOrThrow("item_index"));
                            PlanDay planDay = plan.getDay(day);
                            // A stored day number the plan no longer has yields null and the row
                            // is skipped.
                            if (planDay != null) {
                                PlanItem planItem = planDay.getItems().get(item);
                                if (planItem != null) {
                                    planItem.setCompleted(true);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
        }
    }

    /**
     * Copies each saved feature value back onto a started plan by feature name, replacing the
     * plan's current value for that feature.
     */
    private void loadSetup(SQLiteDatabase db) {
        if (DbUtils.tableExists(db, "plan_setup")) {
            PlanList planList = getPlanManager().getPlans();
            for (Plan plan : planList) {
                if (plan.isStarted()) {
                    if (!plan.isLoaded())
                        getAppData().loadPlan(plan);
                    String q = "SELECT * FROM plan_setup WHERE plan_id = ?";
                    Cursor cursor = db.rawQuery(q, new String[] {plan.getId()});
                    int numResults = cursor.getCount();
                    if (numResults > 0) {
                        cursor.moveToFirst();
                        do {
                            String featureName = cursor.getString(cursor.getColumnIndexOrThrow("feature"));
                            String featureValue = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                            plan.getFeatures().setValue(featureName, featureValue);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
        }
    }

    /**
     * Reads every saved state row, including rows for plans that are not started, since this is
     * what decides which plans count as started for the later loads.
     */
    private void loadState(SQLiteDatabase db) {
        if (DbUtils.tableExists(db, "plan_state")) {
            String q = "SELECT * FROM plan_state";
            Cursor cursor = db.rawQuery(q, null);
            int numResults = cursor.getCount();
            if (numResults > 0) {
                cursor.moveToFirst();
                do {
                    String planId = cursor.getString(cursor.getColumnIndexOrThrow("plan_id"));
                    String state = cursor.getString(cursor.getColumnIndexOrThrow("state"));
                    String stateDate = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                    // Rows whose plan id is not in the current plan list are ignored.
                    Plan plan = getPlanManager().getPlans().findById(planId);
                    if (plan != null) {
                        // An unrecognised state name falls back to AVAILABLE rather than leaving
                        // the plan's previous state.
                        PlanState planState = PlanState.fromName(state);
                        if (planState == null)
                            planState = PlanState.AVAILABLE;
                        plan.setState(planState);
                        plan.parseStateDate(stateDate);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Runs at most once while needsRestore is set; state must be loaded before setup and progress
     * because those two only touch plans already marked started.
     */
    public void restorePlans() {
        PlanList planList = getPlanManager().getPlans();
        if (!planList.needsRestore())
            return;
        try {
            SQLiteDatabase db = getDatabase();
            if (db != null) {
                loadState(db);
                loadSetup(db);
                loadProgress(db);
            }
        } catch (Exception e) {
            Log.e("Plans", "Failed to read plans from database: " +
                    (e.getMessage() != null ? e.getMessage() : ""));
        }
        // Cleared even after a failed read, so a database error is logged once and not retried on
        // the next call.
        getPlanManager().getPlans().setNeedsRestore(false);
    }

    /**
     * Progress is reset before saving so the new run starts with no completed items; the setup
     * rows are rewritten from the plan's current features.
     */
    public void startPlan(Plan plan) {
        plan.setState(PlanState.STARTED);
        plan.resetProgress();
        savePlanState(plan);
        saveSetup(plan);
    }

    /**
     * Saving the STOPPED state also deletes the plan's progress and setup rows inside
     * savePlanState.
     */
    public void stopPlan(Plan plan) {
        plan.setState(PlanState.STOPPED);
        plan.resetProgress();
        savePlanState(plan);
    }

    /**
     * Returns false only when a database write throws; null arguments and an already-completed
     * item count as nothing to do and return true.
     */
    public boolean saveItemProgress(Plan plan, PlanDay day, PlanItem item) {
        if (plan == null)
            return true;
        if (day == null)
            return true;
        if (item == null)
            return true;
        if (item.isCompleted())
            return true;  // already completed

        // Completing an item implicitly starts a plan that was not started, recording that state
        // first.
        if (!plan.isStarted()) {
            plan.setState(PlanState.STARTED);
            savePlanState(plan);
        }

        item.setCompleted(true);
        // If no next item remains after this one, the plan is marked completed instead of
        // inserting a progress row; saving COMPLETED then deletes all its progress and setup rows.
        // For example, completing the last open item of a plan returns true with no plan_progress
        // rows left for it.
        if (plan.getNextItem() == null) {
            plan.setState(PlanState.COMPLETED);
            savePlanState(plan);
            return true;
        }

        // Only used for the log line; indexOf gives -1 for an item not in the day's list.
        int itemNum = day.getItems().indexOf(item);
        Log.i("Plans", "Plan Database - Item Completed: " + plan.getId() +
                " Day " + day.getDayNumber() + " Item " + itemNum);
        try {
            SQLiteDatabase db = getDatabase();
            if (db != null) {
                createTables(db);
                ContentValues values = new ContentValues();
                values.put("plan_id", plan.getId());
                values.put("day", day.getDayNumber());
                values.put("item_index", day.getItems().indexOf(item));
                values.put("date", formatNow());
                db.insert("plan_progress", null, values);
            }
        } catch (Exception e) {
            Log.e("Plans", "Failed to save plan item to database: " +
                    (e.getMessage() != null ? e.getMessage() : ""));
            return false;
        }
        return true;
    }

    /** The reading the plan progress is on has been read. */
    public boolean markCompleted(PlanProgress progress) {
        return saveItemProgress(progress.getPlan(), progress.getDay(), progress.getCurrentItem());
    }

    public boolean recordItem(PlanItemRef planItemRef) {
        return saveItemProgress(planItemRef.getPlan(), planItemRef.getDay(),
                planItemRef.getItem());
    }

    /**
     * Replaces the plan's setup rows as one transaction: the delete and all inserts commit
     * together, and if an exception skips setTransactionSuccessful, endTransaction in the finally
     * block rolls them back.
     */
    public boolean saveSetup(Plan plan) {
        if (plan == null)
            return true;
        Log.i("Plans", "Saving to Plan Setup Database: " + plan.getId());
        try {
            SQLiteDatabase db = getDatabase();
            if (db != null) {
                createTables(db);
                db.beginTransaction();
                try {
                    db.execSQL("DELETE FROM plan_setup WHERE plan_id = ?",
                            new Object[] {plan.getId()});
                    ArrayList<Feature> features = plan.getFeatures();
                    for (Feature feature : features) {
                        String featureName = feature.getName();
                        String featureValue = feature.getValue();
                        ContentValues values = new ContentValues();
                        values.put("plan_id", plan.getId());
                        values.put("feature", featureName);
                        values.put("value", featureValue);
                        db.insert("plan_setup", null, values);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (Exception e) {
            Log.e("Plans", "Failed to save plan setup to database: " +
                    (e.getMessage() != null ? e.getMessage() : ""));
            return false;
        }
        return true;
    }

    public boolean savePlanState(Plan plan) {
        if (plan == null)
            return true;
        Log.i("Plans", "Saving to Plan Database: " + plan.getId() +
                " State: " + plan.getState().getName());
        // The in-memory state date is set before the row is written so the stored date and the
        // plan's date match.
        plan.setStateDate(DateUtils.now());
        try {
            SQLiteDatabase db = getDatabase();
            if (db != null) {
                createTables(db);
                ContentValues values = new ContentValues();
                values.put("plan_id", plan.getId());
                values.put("state", plan.getState().getName());
                values.put("date", formatDate(plan.getStateDate()));
                db.insert("plan_state", null, values);
                // Once a plan is stopped or completed its per-item progress and feature setup are
                // no longer kept; a later start writes them afresh.
                if (plan.getState() == PlanState.STOPPED
                        || plan.getState() == PlanState.COMPLETED) {
                    deleteProgress(plan);
                    deleteSetup(plan);
                }
            }
        } catch (Exception e) {
            Log.e("Plans", "Failed to save plan state to database: " +
                    (e.getMessage() != null ? e.getMessage() : ""));
            return false;
        }
        return true;
    }

}
