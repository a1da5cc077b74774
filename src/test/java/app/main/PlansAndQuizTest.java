/*
 * Walks a new user through reading plans and quizzes under Robolectric, driving the app only as
 * taps would: a link of a shown web page is followed through its WebViewClient, and dialogs are
 * answered by calling their callbacks directly. Small helpers find the attached web page whose
 * loaded HTML holds a text, follow its links, look up fragments by tag, and count rows in the
 * app's database to check what was stored. Each test starts the app through Launch and depends on
 * the sample's plans, books and quiz setup. Plan and quiz state lives on in the library and
 * database across rotations and restarts.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import app.common.ContentWebView;
import app.planmodel.Plan;
import app.planmodel.PlanState;
import app.planui.PlanReminderTimeDialog;
import app.planui.PlanStartDateDialog;
import app.publication.Publication;
import quiz.Question;
import quiz.Quiz;

/**
 * Reading plans and quizzes from the start, as a new user meets them: the drawer's plans screen,
 * a plan's setup, its readings marked read in the viewer; the sample's quiz book with its intro,
 * answers, score page and locks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlansAndQuizTest {

    /**
     * Gathers the attached web views under a view, depth first, into the given list, which is also
     * returned. Views that are still in the tree but detached are skipped, so pages of screens no
     * longer shown are not searched.
     */
    private static List<WebView> pages(View view, List<WebView> found) {
        if (view instanceof WebView && view.isAttachedToWindow()) {
            found.add((WebView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pages(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Returns the HTML last loaded with a base URL, or an empty string when the page has loaded
     * nothing, so a contains check on an unloaded page is false instead of failing with a null
     * pointer.
     */
    private static String html(WebView page) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(page).getLastLoadDataWithBaseURL();
        return data != null ? data.data : "";
    }

    /** The page on screen whose HTML holds the text. */
    private static WebView page(ReaderActivity activity, String text) {
        // The first match in tree order wins, so the text should be one only a single shown page
        // holds.
        for (WebView page : pages(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (html(page).contains(text)) {
                return page;
            }
        }
        // fail throws, so the return below it is never reached.
        fail("No page shows " + text);
        return null;
    }

    /** Follows a link of the page that shows the text, as a tap on it does. */
    private static void follow(ReaderActivity activity, String text, String link) {
        WebView page = page(activity, text);
        // The link is prefixed with the content base URL, as a link resolved inside the page would
        // be.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, ContentWebView.BASE_URL + link);
        Launch.idle();
    }

    private static void tap(ReaderActivity activity, String link) {
        // The page is found by the quoted href attribute, so the link must appear in the HTML
        // exactly as written.
        follow(activity, "href=\"" + link + "\"", link);
    }

    private static final String QUESTION_PAGE = "goToQuizQuestionLink";

    private static Fragment tagged(ReaderActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void aPlanIsSetUpReadCompletedAndStopped() throws Exception {
        // Opens the plans screen and recreates the activity before any other step, so the first
        // title checked is the one restored after the rotation.
        Launch.start();
        Launch.drawer(Launch.controller.get(), 315);
        Launch.controller.recreate(); // a rotation: the plans screen stays with its title (the reader under it has no view)
        Launch.idle();
        ReaderActivity activity = Launch.controller.get();
        // The toolbar text has the form screen type, colon, title and a bar; 80 is the plans
        // screen.
        assertEquals("80:Reading Plans|", Launch.toolbar(activity));
        assertTrue(html(page(activity, "P-plan1")).contains("Two days in John")); // the plan's title
        tap(activity, "P-plan1");
        assertTrue(html(page(activity, "R-0")).contains(">John 1:1-18<")); // its first reading, named as the reader names a passage
        activity = Launch.rotate(); // the day screen and then the setup keep the plan's title
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("81:Two days in John|"));
        tap(activity, "SETUP");
        activity = Launch.rotate();
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("82:Two days in John|"));
        tap(activity, "TIME");
        ((PlanReminderTimeDialog) tagged(activity, "Plan_Setup_Reminder_Time")).onTimeSet(null, 6, 30);
        Launch.idle();
        assertTrue(html(page(activity, "START")).contains("06:30"));
        // START saves the setup and returns to the plan screen, 81.
        tap(activity, "START"); // the start date shown (today) is kept
        assertEquals(81, activity.getScreenType()); // back one screen, to the plan
        // The start date is compared with today's date formatted as yyyy-MM-dd in the US locale,
        // matching how the stored value is written.
        assertEquals(1, count(activity, "SELECT * FROM plan_setup WHERE plan_id = ? AND feature = 'start-date' AND value = ?", "plan1",
                new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date())));
        tap(activity, "SETUP"); // the started plan's setup changed: kept
        tap(activity, "DATE");
        ((PlanStartDateDialog) tagged(activity, "Plan_Setup_Start_Date")).onDateSet(null, 2027, 0, 4);
        assertEquals(1, count(activity, "SELECT * FROM plan_setup WHERE plan_id = ? AND value = ?", "plan1", "2027-01-04"));
        tap(activity, "TIME");
        ((PlanReminderTimeDialog) tagged(activity, "Plan_Setup_Reminder_Time")).onTimeSet(null, 7, 45);
        // 7:45 is stored as 465, that is 7 × 60 + 45 minutes.
        assertEquals(1, count(activity, "SELECT * FROM plan_setup WHERE plan_id = ? AND value = ?", "plan1", "465"));
        Launch.drawer(activity, 315);
        tap(activity, "P-plan1");

        Plan plan = activity.getLibrary().getPlans().findById("plan1");
        assertEquals(PlanState.STARTED, plan.getState());
        tap(activity, "R-0"); // JHN 1:1-18 in the viewer, followed by the plan
        // Opening the first reading puts the viewer on page 1 of John.
        assertEquals(1, activity.getLibrary().getCurrentPage().getNumber());
        // The plan block at the end of the reading, its "next" button twice: JHN 1:1-18 and 1:19-34 read, on to JHN 2.
        follow(activity, "plan-progress-block", "PLAN-next");
        follow(activity, "plan-progress-block", "PLAN-next");
        // Day 1's second item is complete after the two "next" taps.
        assertTrue(plan.getDay(1).getItems().get(1).isCompleted());
        assertEquals(2, activity.getLibrary().getCurrentPage().getNumber());
        assertFalse(html(page(activity, "The Word became")).contains("plan-progress-block")); // John 1 beside it: its reading is done
        // One progress row per completed reading.
        assertEquals(2, count(activity, "SELECT * FROM plan_progress WHERE plan_id = ?", "plan1"));

        // The last reading's block scrolls into view (the page's script reports it): the plan is completed.
        WebView last = page(activity, "PLAN-view");
        assertTrue(html(last).contains(">Two days in John<")); // the plan named in the interface language
        // The page finishes loading first, then its script's reports come through the JsInterface
        // bridge that the page registered.
        shadowOf(last).getWebViewClient().onPageFinished(last, ContentWebView.BASE_URL);
        org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder.Bridge js =
                (org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder.Bridge) shadowOf(last).getJavascriptInterface("JsInterface");
        js.addVersePosition("plan-progress", "1", "2");
        js.finishedUpdatingVersePositions();
        Launch.idle();
        assertEquals(PlanState.COMPLETED, plan.getState());

        // After a restart the plan is looked up again, because the old Plan object belongs to the
        // previous run.
        activity = Launch.restart(); // the progress is kept
        plan = activity.getLibrary().getPlans().findById("plan1");
        assertEquals(PlanState.COMPLETED, plan.getState());
        Launch.drawer(activity, 315);
        assertEquals(2, ((TabLayout) activity.findViewById(IdRes.plans_tabs)).getTabCount()); // Choose Plan, Completed

        // Chosen again and started, then stopped (from its setup): its progress is dropped.
        tap(activity, "P-plan1");
        tap(activity, "SETUP");
        tap(activity, "START");
        assertEquals(PlanState.STARTED, plan.getState());
        Launch.drawer(activity, 315);
        tap(activity, "P-plan1");
        tap(activity, "R-0");
        // Closing the block is checked after a rotation, so the closed state has to outlive the
        // activity.
        follow(activity, "plan-progress-block", "PLAN-close"); // the block closed stays closed over a rotation
        activity = Launch.rotate();
        assertFalse(html(page(activity, "The Word became")).contains("plan-progress-block"));
        Launch.drawer(activity, 315);
        tap(activity, "P-plan1");
        tap(activity, "SETUP");
        // STOP drops the plan's progress rows as well as changing its state.
        tap(activity, "STOP");
        assertEquals(PlanState.STOPPED, plan.getState());
        assertEquals(0, count(activity, "SELECT * FROM plan_progress WHERE plan_id = ?", "plan1"));
        // plan2 names a text file that the assets lack, so opening it shows an error dialog
        // instead of the plan.
        Plan lost = new Plan("plan2"); // a plan whose file the assets lack: its page tells so
        lost.getTitle().putText("en", "Lost");
        lost.appendText("missing.txt");
        activity.getLibrary().getPlans().add(lost);
        Launch.drawer(activity, 315);
        TabLayout tabs = activity.findViewById(IdRes.plans_tabs);
        // Once plan1 is stopped, no plan is completed, so only the Choose Plan tab is left.
        assertEquals(1, tabs.getTabCount()); // Choose Plan
        tap(activity, "P-plan1"); // its day screen, then back: the plans it was opened from, with their type and title
        Launch.back(activity);
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("80:Reading Plans|"));
        Launch.drawer(activity, 315);
        tap(activity, "P-plan2");
        // The error text is read from the latest dialog's message view.
        assertEquals("File not found: missing.txt", ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theContentsLinkToPlansOpensAnEmptyPlansScreenWhenTheAppHasNoPlan() throws Exception {
        // All plan elements are removed from the app's XML before start, using a non-greedy,
        // dot-all match so that each plan element is dropped on its own.
        ReaderActivity activity = Launch.start(xml -> xml.replaceAll("(?s)<plan id=.*?</plan>", ""));
        Launch.drawer(activity, 100);
        WebView contents = page(activity, "Reading Plans");
        // The link is passed without the base URL prefix.
        shadowOf(contents).getWebViewClient().shouldOverrideUrlLoading(contents, "I-3");
        Launch.idle();
        assertEquals("80:Reading Plans|", Launch.toolbar(activity));
        // With no plans, the screen opens with no tabs at all.
        assertEquals(0, ((TabLayout) activity.findViewById(IdRes.plans_tabs)).getTabCount());
    }

    /**
     * Runs the query on the app's readable database and returns the number of rows, closing the
     * cursor before returning.
     */
    private static int count(ReaderActivity activity, String sql, String... args) {
        android.database.Cursor cursor = ((AiAppBase) activity.getApplication()).getDataSource()
                .getReadableDatabase().rawQuery(sql, args);
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    /** Picks the book in the book selector. */
    private static Publication open(ReaderActivity activity, String bookId) {
        // The book is taken from collection C01 and selected as the book selector does, with the
        // arguments 1 and 0.
        Publication book = activity.getLibrary().findBible("C01").getPublication(bookId);
        activity.onSelectRange(book, 1, 0);
        Launch.idle();
        return book;
    }

    @Test
    public void theSampleQuizRunsFromItsIntroToItsScore() throws Exception {
        List<String> sounds = new ArrayList<>();
        // Asset file descriptors are turned into strings, so each media source can be recorded by
        // the info provider below.
        org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source the media player opens is added to sounds and given a 300 ms length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source.toString());
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        android.database.sqlite.SQLiteDatabase db = ((AiAppBase) org.robolectric.RuntimeEnvironment.getApplication()).getDataSource().getWritableDatabase();
        // The quiz table is created and given an unlock row for Q03 before the app starts, as if
        // the code had been entered in an earlier run.
        db.execSQL("CREATE TABLE quiz (id INTEGER PRIMARY KEY, bc TEXT, book TEXT, action TEXT, score INTEGER, date DATETIME)");
        db.execSQL("INSERT INTO quiz (bc, book, action, score, date) VALUES (?, ?, ?, ?, ?)", new Object[] {"C01", "Q03", "U", 0, "2026-01-01 10:00:00"});
        ReaderActivity activity = Launch.start(); // the locked quiz's code was entered in a run before: its contents item is open
        assertFalse(quizzesInContents(activity).contains("contents-item-locked\" id=\"I-4\""));
        Quiz quiz = open(activity, "Q01").getQuiz();
        assertTrue(html(page(activity, "Q-START")).contains("Two questions on John 1 and 2."));
        assertTrue(html(page(activity, "Q-START")).contains("Start Quiz")); // the button's label
        follow(activity, "Q-START", "Q-START");
        // The audio is turned off before any answer, so the wrong answers of the first attempt
        // must leave sounds empty.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_audio_off)); // the toolbar's audio button: no sounds
        for (int number = 1; number <= 2; number++) { // both answered wrong: 0 of 2 misses the pass mark of 50%
            // A wrong answer is chosen as index 1 when the correct one is 0, and index 0
            // otherwise.
            follow(activity, QUESTION_PAGE, "Q-ANSWER-" + (quiz.getQuestion(number).getCorrectAnswerIndex() == 0 ? 1 : 0));
            follow(activity, QUESTION_PAGE, "Q-NEXT");
        }
        assertTrue(sounds.isEmpty());
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_audio_on));
        // A failed result offers Try Again but no next quiz.
        String failed = html(page(activity, "Read John 1 and 2 again."));
        assertTrue(failed.contains("Q-TRY-AGAIN") && !failed.contains("Q-NEXT-QUIZ"));
        follow(activity, "Q-TRY-AGAIN", "Q-TRY-AGAIN");
        // sounds is cleared after audio is turned back on, so it counts only the answers of the
        // second attempt.
        sounds.clear();
        for (int number = 1; number <= 2; number++) {
            Question question = quiz.getQuestion(number);
            follow(activity, QUESTION_PAGE, "Q-ANSWER-" + question.getCorrectAnswerIndex());
            // 400 ms of main looper time is longer than the 300 ms sound, so it ends before the
            // next question.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the sound plays out
            assertTrue(question.isCorrect());
            // One sound per correct answer, so the count equals the question number.
            assertEquals(number, sounds.size());
            follow(activity, QUESTION_PAGE, "Q-NEXT");
        }
        assertTrue(html(page(activity, "Well done!")).contains("Q-NEXT-QUIZ")); // passed: on to the next quiz
        // The pass is stored as one 'S' row for Q01 with score 2.
        assertEquals(1, count(activity, "SELECT * FROM quiz WHERE book = ? AND action = 'S' AND score = 2", "Q01"));
        follow(activity, "Well done!", "Q-NEXT-QUIZ");
        assertEquals("Q02", activity.getLibrary().getCurrentChapter().getId()); // the next quiz opens
    }

    /** The contents' "More" screen, which lists the quizzes. */
    private static String quizzesInContents(ReaderActivity activity) {
        // Opens the contents from the drawer, follows its I-1 link from the page that shows "Songs
        // and pictures", and returns the HTML of the page that lists "Locked Quiz".
        Launch.drawer(activity, 100);
        WebView contents = page(activity, "Songs and pictures");
        shadowOf(contents).getWebViewClient().shouldOverrideUrlLoading(contents, "I-1");
        Launch.idle();
        return html(page(activity, "Locked Quiz"));
    }

    @Test
    public void aQuizLockedAfterAnotherOrByACodeOpensOnlyWhenItsRuleIsMet() throws Exception {
        ReaderActivity activity = Launch.start();
        // Q02 is locked until Q01 has a saved score.
        assertTrue(quizzesInContents(activity).contains("contents-item-locked\" id=\"I-3\"")); // Q02, after Q01
        Publication first = activity.getLibrary().findBible("C01").getPublication("Q01");
        open(activity, "Q02");
        // Opening a locked quiz shows its locked page instead of the questions.
        assertTrue(html(page(activity, "quiz-locked-name")).contains(">Quiz<"));
        ((AiAppBase) activity.getApplication()).getQuizDatabase().saveScore(activity.getLibrary().findBible("C01"), first, 1);
        assertFalse(quizzesInContents(activity).contains("contents-item-locked\" id=\"I-3\""));
        open(activity, "Q02");
        // page fails the test unless a question page is now shown.
        page(activity, QUESTION_PAGE);

        open(activity, "Q03");
        // A wrong code and then an empty one write no unlock row.
        follow(activity, "quiz-keypad", "Q-UNLOCK-1111");
        follow(activity, "quiz-keypad", "Q-UNLOCK-");
        assertEquals(0, count(activity, "SELECT * FROM quiz WHERE action = 'U'"));
        // Q03 opens only with this code, which also writes one 'U' row for it.
        follow(activity, "quiz-keypad", "Q-UNLOCK-2417");
        page(activity, QUESTION_PAGE);
        assertEquals(1, count(activity, "SELECT * FROM quiz WHERE book = ? AND action = 'U'", "Q03"));
    }
}
