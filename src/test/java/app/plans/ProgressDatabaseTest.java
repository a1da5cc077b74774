/*
 * Saves quiz scores and reading-plan progress through the app's database helper and reads them
 * into a freshly loaded library, so a restored value can only have come from the database. The
 * test application subclasses the app base so getDataSource exists, and raw SQL counts check the
 * rows behind each call.
 */
package app.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.main.AiAppBase;
import app.planmodel.Plan;
import app.planmodel.PlanDay;
import app.planmodel.PlanItemRef;
import app.planmodel.PlanState;
import app.publication.Bible;
import app.publication.LibraryLoader;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.quiz.QuizDatabase;

/** Quiz scores and reading-plan progress are kept in the app's database and read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProgressDatabaseTest.App.class)
public class ProgressDatabaseTest {

    /** The app's own application base, which owns the database helper. */
    public static class App extends AiAppBase {
    }

    /**
     * Robolectric creates a new application per test, so each test starts on an empty database.
     */
    private App app;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
    }

    /**
     * Each call loads a separate library from the assets, giving fresh in-memory state that holds
     * nothing saved earlier.
     */
    private ScriptureReader library() {
        ScriptureReader reader = new ScriptureReader(null);
        assertTrue(new LibraryLoader(app.getAssets()).load(reader));
        return reader;
    }

    /**
     * Counts the rows a query returns and closes the cursor before returning.
     */
    private int count(String sql) {
        Cursor cursor = app.getDataSource().getReadableDatabase().rawQuery(sql, null);
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    @Test
    public void aQuizScoreAndUnlockAreSavedAndRestored() {
        ScriptureReader reader = library();
        Bible bible = reader.findBible("C01");
        Publication quizBook = reader.findChapter(bible.getCode(), "Q01");
        QuizDatabase quizzes = new QuizDatabase(app, reader);
        assertTrue(quizzes.saveScore(bible, quizBook, 2));
        // The unlock is saved besides the score, and after restoring it shows as the quiz being
        // finished.
        assertTrue(quizzes.saveUnlock(bible, quizBook));
        // The score is stored as a row with action S for quiz Q01.
        assertEquals(1, count("SELECT * FROM quiz WHERE book = 'Q01' AND action = 'S' AND score = 2"));

        ScriptureReader restored = library();
        // Loading into the second library copies the saved score and unlock onto its copy of the
        // quiz book.
        new QuizDatabase(app, restored).load();
        Publication restoredBook = restored.findChapter(bible.getCode(), "Q01");
        assertEquals(2, restoredBook.getQuiz().getBestScore());
        assertTrue(restoredBook.getQuiz().isFinished());
    }

    @Test
    public void aPlansStateAndProgressAreSavedAndRestored() {
        ScriptureReader reader = library();
        Plan plan = reader.getPlans().findById("plan1");
        PlanDatabase plans = new PlanDatabase(app, reader);
        plans.startPlan(plan);
        // The plan's saved setup is read back from the data source before any item is recorded
        // against it.
        app.getDataSource().loadPlan(plan);
        PlanDay first = plan.getDay(1);
        // Records only the second item of day 1; the first stays unread.
        assertTrue(plans.recordItem(new PlanItemRef(plan, first, first.getItems().get(1))));
        assertEquals(1, count("SELECT * FROM plan_progress WHERE plan_id = 'plan1' AND day = 1 AND item_index = 1"));

        ScriptureReader other = library();
        // Restoring reads the saved state and progress into the plans of another library.
        new PlanDatabase(app, other).restorePlans();
        Plan restored = other.getPlans().findById("plan1");
        assertEquals(PlanState.STARTED, restored.getState());
        assertNotNull(restored.getStateDate());
        assertFalse(restored.getDay(1).getItems().get(0).isCompleted());
        assertTrue(restored.getDay(1).getItems().get(1).isCompleted());
        // The next item is the first unread one, day 1 item 0, which points to John.
        assertEquals("JHN", restored.getNextItem().getReference().getBookId());
    }

    @Test
    public void readingTheLastItemCompletesThePlanAndDropsItsProgress() {
        ScriptureReader reader = library();
        Plan plan = reader.getPlans().findById("plan1");
        PlanDatabase plans = new PlanDatabase(app, reader);
        plans.startPlan(plan);
        app.getDataSource().loadPlan(plan);
        plans.recordItem(new PlanItemRef(plan, plan.getDay(1), plan.getDay(1).getItems().get(0)));
        plans.recordItem(new PlanItemRef(plan, plan.getDay(1), plan.getDay(1).getItems().get(1)));
        // Each recorded item is one progress row.
        assertEquals(2, count("SELECT * FROM plan_progress"));
        // The third recorded item is the plan's last one.
        plans.recordItem(new PlanItemRef(plan, plan.getDay(2), plan.getDay(2).getItems().get(0)));

        assertEquals(PlanState.COMPLETED, plan.getState());
        // Completing the plan deletes both its progress rows and its setup row.
        assertEquals(0, count("SELECT * FROM plan_progress"));
        assertEquals(0, count("SELECT * FROM plan_setup"));
    }
}
