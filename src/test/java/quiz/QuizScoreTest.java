package quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A quiz counts the questions answered right and gives the feedback written for that score. */
public class QuizScoreTest {

    private static Quiz twoQuestions() {
        Quiz quiz = new Quiz();
        Question first = quiz.addQuestion("Who was sent from God?");
        first.addAnswer("John", true);
        first.addAnswer("Peter", false);
        Question second = quiz.addQuestion("Where was the wedding?");
        second.addAnswer("Cana", true);
        second.addAnswer("Nain", false);
        quiz.getFeedback().addFeedback("Read the chapters again.", 0, 1);
        quiz.getFeedback().addFeedback("Well done!", 2, 2);
        return quiz;
    }

    /** What the page does when an answer is tapped. */
    private static void answer(Question question, int index) {
        Answer answer = question.getAnswers().get(index);
        question.setAnswered(true);
        question.setCorrect(answer.isCorrect());
    }

    private static int indexOf(Question question, String text) {
        for (int i = 0; i < question.getAnswers().size(); i++) {
            if (question.getAnswers().get(i).getKey().equals(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void scoresTheAnswersAndPicksTheFeedbackForTheScore() {
        Quiz quiz = twoQuestions();
        Question first = quiz.getQuestion(1);
        Question second = quiz.getQuestion(2);
        answer(first, indexOf(first, "John"));
        assertFalse(quiz.isFinished(first));
        answer(second, indexOf(second, "Nain"));

        assertTrue(quiz.isFinished(second));
        assertTrue(quiz.isCompleted());
        assertEquals(1, quiz.getScore());
        assertEquals("Read the chapters again.", quiz.getFeedback().getFeedback(quiz.getScore()));

        quiz.prepareQuiz();
        assertFalse(quiz.isCompleted());
        assertEquals(0, quiz.getScore());
    }

    @Test
    public void feedbackRangesIncludeBothEndsAndTheFirstMatchWins() {
        FeedbackList feedback = new FeedbackList();
        feedback.addFeedback("low", 0, 2);
        feedback.addFeedback("middle", 2, 4);
        assertEquals("low", feedback.getFeedback(2));
        assertEquals("middle", feedback.getFeedback(4));
        assertNull(feedback.getFeedback(5));
    }

    @Test
    public void aPercentPassMarkIsAShareOfTheQuestionsRoundedDown() {
        Quiz quiz = twoQuestions();
        quiz.addQuestion("Third?").addAnswer("Yes", true);
        quiz.setPassMark("60%");
        assertFalse(quiz.isPassed());
        answer(quiz.getQuestion(3), 0);
        assertTrue(quiz.isPassed());
        quiz.setPassMark("2");
        assertFalse(quiz.isPassed());
    }

    @Test
    public void theAnswersExplanationComesBeforeTheQuestionsAndAnAudioFileIsPlayedNotShown() {
        Question question = new Question("Who?");
        question.setExplanation("See John 1:6.");
        Answer right = question.addAnswer("John", true);
        Answer wrong = question.addAnswer("Peter", false);
        wrong.setExplanation("peter.mp3");
        assertEquals("See John 1:6.", question.getExplanation(right));
        assertNull(question.getExplanation(wrong));
        assertEquals("peter.mp3", question.getExplanationAudio(wrong));
        assertTrue(question.getAnswers().hasAnyExplanation());
    }
}
