package quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A quiz reads its options from its settings, with defaults for what the book leaves out. */
public class QuizSettingsTest {

    @Test
    public void settingsOverrideTheDefaults() {
        Quiz quiz = new Quiz();
        assertTrue(quiz.isShowProgress());
        assertEquals(30, quiz.getQuestionTimeLimit());
        assertEquals("", quiz.getPassMark());

        quiz.getSettings().setValue("question-time-limit-seconds", "45");
        quiz.setPassMark("60%");
        assertEquals(45, quiz.getQuestionTimeLimit());
        assertEquals("60%", quiz.getPassMark());

        quiz.getSettings().setValue("question-time-limit-seconds", "0");
        assertEquals(30, quiz.getQuestionTimeLimit());
    }
}
