/*
 * Checks a Quiz's scoring on the sample Q01 quiz and on quizzes built in code. Answers are marked
 * through answer, which sets the answered and correct flags as the page does. The test then reads
 * back the score, finish, pass mark, feedback ranges and explanation lookups.
 */
package quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.publication.Bible;
import app.publication.LibraryLoader;
import app.publication.Publication;
import app.publication.ScriptureReader;

/** A quiz counts the questions answered right and gives the feedback written for that score. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QuizScoreTest {

    private static Quiz twoQuestions() {
        Quiz quiz = new Quiz();
        // Each question gets a single right answer, so answering index 0 counts as right.
        quiz.addQuestion("Who was sent from God?").addAnswer("John", true);
        quiz.addQuestion("Where was the wedding?").addAnswer("Cana", true);
        return quiz;
    }

    /** What the page does when an answer is tapped. */
    private static void answer(Question question, int index) {
        Answer answer = question.getAnswers().get(index);
        question.setAnswered(true);
        // The correct flag comes from the tapped answer, so a wrong answer still leaves the
        // question answered, but not correct.
        question.setCorrect(answer.isCorrect());
    }

    private static int indexOf(Question question, String text) {
        for (int i = 0; i < question.getAnswers().size(); i++) {
            if (question.getAnswers().get(i).getText().equals(text)) {
                return i;
            }
        }
        // -1 when no answer has this text.
        return -1;
    }

    @Test
    public void theSampleQuizScoresTheAnswersAndShowsTheFeedbackForTheScore() {
        ScriptureReader reader = new ScriptureReader(null);
        new LibraryLoader(RuntimeEnvironment.getApplication().getAssets()).load(reader);
        Bible bible = reader.findBible("C01");
        Publication book = reader.findChapter(bible.getCode(), "Q01");
        Quiz quiz = book.getQuiz();
        // prepareQuiz readies the quiz before answering; calling it again at the end resets it,
        // leaving it not completed and scoring 0.
        quiz.prepareQuiz();
        Question first = quiz.getQuestion(1);
        Question second = quiz.getQuestion(2);
        answer(first, indexOf(first, "The Word"));
        // After the first of two questions the quiz is not finished; answering the second finishes
        // it. One of the two answers is right, so the score is 1, and the score page shows the
        // feedback written for that score.
        assertFalse(quiz.isFinished(first));
        answer(second, indexOf(second, "Jerusalem"));

        assertTrue(quiz.isFinished(second));
        assertEquals(1, quiz.getScore());
        String page = new QuizPageRenderer(reader, bible, book).buildScorePage();
        assertTrue(page, page.contains("Read John 1 and 2 again."));

        quiz.prepareQuiz();
        assertFalse(quiz.isCompleted());
        assertEquals(0, quiz.getScore());
    }

    @Test
    public void feedbackRangesIncludeBothEndsAndTheFirstMatchWins() {
        FeedbackList feedback = new FeedbackList();
        // Both ends are included: 2 lies in both ranges and the first one added, "low", wins; 4
        // gives "middle"; 5 is in no range and gives null.
        feedback.addFeedback("low", 0, 2);
        feedback.addFeedback("middle", 2, 4);
        assertEquals("low", feedback.getFeedback(2));
        assertEquals("middle", feedback.getFeedback(4));
        assertNull(feedback.getFeedback(5));
    }

    @Test
    public void aPercentPassMarkIsAShareOfTheQuestionsRoundedDownAndOnlyRightAnswersCount() {
        Quiz quiz = twoQuestions();
        quiz.addQuestion("Third?").addAnswer("Yes", true);
        // With three questions, 60% is 3 × 0.6 = 1.8, rounded down to 1 right answer: with none
        // right the quiz fails, and answering question 3 passes it. A plain "2" asks for two right
        // answers.
        quiz.setPassMark("60%");
        assertFalse(quiz.isPassed());
        // getQuestion counts from 1, so getQuestion(3) is the third question.
        answer(quiz.getQuestion(3), 0);
        assertTrue(quiz.isPassed());
        quiz.setPassMark("2");
        assertFalse(quiz.isPassed());
        quiz.getQuestion(1).addAnswer("Peter", false);
        answer(quiz.getQuestion(1), 1); // answered, but wrong: still 1 right of the 2 needed
        assertFalse(quiz.isPassed());
    }

    @Test
    public void theAnswersExplanationComesBeforeTheQuestionsAndAnAudioFileIsPlayedNotShown() {
        Question question = new Question("Who?");
        // The question's explanation is given for the right answer. The wrong answer's own
        // explanation is an .mp3 name, so getExplanation gives null for it and getExplanationAudio
        // gives the name.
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
