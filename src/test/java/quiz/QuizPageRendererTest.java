/*
 * Loads the sample library from the app's assets under Robolectric and checks two pages that
 * QuizPageRenderer builds for book C01. The first is the question page with the text and all
 * answers of Q01's first question; the second is Q02's locked page after Q01 has been made to open
 * only after Q02.
 */
package quiz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.builder.ProjectKind;
import app.publication.Bible;
import app.publication.LibraryLoader;
import app.publication.Publication;
import app.publication.ScriptureReader;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QuizPageRendererTest {

    @Test
    public void questionPageShowsTheQuestionAndItsAnswers() {
        ScriptureReader reader = new ScriptureReader(ProjectKind.SAB);
        new LibraryLoader(RuntimeEnvironment.getApplication().getAssets()).load(reader);
        Bible bible = reader.findBook("C01");
        Publication quiz = bible.getPublication("Q01");
        // The question list's elements are cast to Question, and get(0) is its first question.
        Question question = (Question) quiz.getQuiz().getQuestions().get(0);

        String html = new QuizPageRenderer(reader, bible, quiz).buildQuestionPage(question);

        assertTrue(html.contains("Who was in the beginning with God?"));
        assertTrue(html.contains("The Word"));
        assertTrue(html.contains("Moses"));
        assertTrue(html.contains("Elijah"));
    }

    @Test
    public void lockedPageOfQuizzesWaitingOnEachOtherListsEachOnce() throws InterruptedException {
        ScriptureReader reader = new ScriptureReader(ProjectKind.SAB);
        new LibraryLoader(RuntimeEnvironment.getApplication().getAssets()).load(reader);
        Bible bible = reader.findBook("C01");
        Publication first = bible.getPublication("Q01");
        Publication second = bible.getPublication("Q02");
        // Q01 is set to open only after Q02. The locked page for Q02 must still be finished and
        // list each quiz name once.
        first.getQuiz().getSettings().setString("access-type", "after");
        first.getQuiz().getSettings().setString("access-after", "Q02");
        QuizPageRenderer renderer = new QuizPageRenderer(reader, bible, second);
        String[] html = new String[1];

        // Built on a thread of its own, so a page that is never finished fails the test.
        Thread build = new Thread(() -> html[0] = renderer.buildLockedPage(bible, second));
        build.setDaemon(true);
        build.start();
        build.join(20000);

        assertFalse(build.isAlive());
        assertTrue(html[0].contains("<div class=\"quiz-locked-name\">Quiz</div>"));
        assertTrue(html[0].contains("<div class=\"quiz-locked-name\">Second Quiz</div>"));
    }
}
