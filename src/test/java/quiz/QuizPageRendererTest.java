package quiz;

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
        Question question = (Question) quiz.getQuiz().getQuestions().get(0);

        String html = new QuizPageRenderer(reader, bible, quiz).buildQuestionPage(question);

        assertTrue(html.contains("Who was in the beginning with God?"));
        assertTrue(html.contains("The Word"));
        assertTrue(html.contains("Moses"));
        assertTrue(html.contains("Elijah"));
    }
}
