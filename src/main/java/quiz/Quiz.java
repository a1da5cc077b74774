/*
 * Holds a quiz's questions, feedback, settings catalog, sound lists and past scores, and computes
 * pass, progress and completion from them. A run starts with prepareQuiz, which numbers,
 * optionally shuffles and resets the questions; answering then marks each Question answered or
 * correct, and getScore, isPassed and isCompleted read those flags back. Settings are named keys
 * in a Catalog filled with defaults by the constructor, and several getters fall back to defaults
 * when a key is missing. Many short methods near the end are aliases that forward to another
 * getter.
 */
package quiz;

import app.model2.Catalog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import app.util.StringUtils;

public class Quiz {
	private static final int QUESTION_TIME_DEFAULT = 30;

	private boolean finished = false;

	private final QuestionList questions = new QuestionList();
	private final FeedbackList feedback = new FeedbackList();

	private final Catalog settings = new Catalog();
	private final List correctSounds = new ArrayList();
	private final List wrongSounds = new ArrayList();
	private final ScoreList scores = new ScoreList();

	public Quiz() {
		initSettings();
	}

	/**
	 * pass-mark, access-type and access-after get no default here; their getters pass one at each
	 * read instead.
	 */
	private void initSettings() {
		settings.setBoolean("shuffle-questions", false);
		settings.setBoolean("auto-advance", false);
		settings.setInt("auto-advance-delay", 2000);
		settings.setBoolean("introduction-page", false);
		settings.setString("introduction-page-text", "");
		settings.setBoolean("question-time-limit", false);
		settings.setInt("question-time-limit-seconds", QUESTION_TIME_DEFAULT);
		settings.setBoolean("show-progress", true);
	}

	/**
	 * With a pass mark ending in %, the parsed number is a percentage of the question count under
	 * integer division: 10 questions and 70 need a score of 7, 7 questions and 50 need 3.
	 * Otherwise the number is an absolute score; with no pass mark half the questions, rounded
	 * down, are needed.
	 */
	private boolean meetsPassMark(int score) {
		if (this.hasPassMark()) {
			String passMark = this.getPassMark();
			int mark = StringUtils.parseInt(passMark);
			if (passMark.endsWith("%")) {
				return score >= (this.getQuestions().size() * mark) / 100;
			} else {
				return score >= mark;
			}
		} else {
			return score >= this.getQuestions().size() / 2;
		}
	}

	public static Date parseDate(String date) {
		try {
			// Text that does not match the yyyy-MM-dd HH:mm:ss pattern yields null instead of an
			// exception.
			return dateFormat().parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	public static SimpleDateFormat dateFormat() {
		// A new formatter per call, since SimpleDateFormat keeps mutable state and must not be
		// shared across threads; Locale.US fixes the parsing rules.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	}

	public void prepareQuiz() {
		if (hasQuestions()) {
			// Only the first question decides: if it has a positive attempt count none are
			// changed, else every question gets a count from 1 upward in its current order.
			boolean hasAttempts = ((Question) this.getQuestions().get(0)).hasAttempts();
			Iterator i = this.getQuestions().iterator();
			int n = 1;
			while (i.hasNext()) {
				Question question = (Question) i.next();
				if (!hasAttempts) {
					question.setAttempts(n++);
				}
			}
			// Attempts are assigned before the shuffle and numbers after it, so numbers follow the
			// shuffled order while attempts stay with each question.
			boolean shuffle = this.getSettings().getBoolean("shuffle-questions");
			if (shuffle) {
				Collections.shuffle(this.getQuestions());
			}
			n = 1;
			i = this.getQuestions().iterator();
			while (i.hasNext()) {
				Question question = (Question) i.next();
				question.setNumber(n++);
				question.setCorrect(false);
				question.setAnswered(false);
				question.setTimeTaken(0);
				// The answers are reordered in place, so getCorrectIndex can change with every
				// preparation.
				Collections.shuffle(question.getAnswers());
			}
		}
	}

	/**
	 * An empty quiz counts as all correct, since 0 equals 0.
	 */
	public boolean allCorrect() {
		Iterator i = this.getQuestions().iterator();
		int correct = 0;
		while (i.hasNext()) {
			Question question = (Question) i.next();
			if (question.isCorrect())
				correct++;
		}
		return correct == this.getQuestions().size();
	}

	public boolean isPassed() {
		return this.meetsPassMark(getScore());
	}

	public boolean isLastQuestion(Question q) {
		if (this.getQuestions().indexOf(q) == this.getQuestions().size() - 1)
			return true;
		else
			return false;
	}

	public boolean hasPassedBefore() {
		// Without any stored score this is false; otherwise the best score is checked against the
		// current pass mark and question count.
		if (hasScores()) {
			return this.meetsPassMark(this.getBestScore());
		} else {
			return false;
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public void setQuestionTime(Question q, long time) {
		// A null question is ignored.
		if (q != null)
			q.setTimeTaken(time);
	}

	public void setPassMark(String value) {
		this.getSettings().setString("pass-mark", value);
	}

	public void setFinished(boolean value) {
		this.finished = value;
	}

	public boolean isShowProgress() {
		return settings.getBoolean("show-progress");
	}

	public Question addQuestion(String text) {
		// QuestionList numbers the new question 1-based by its position; prepareQuiz renumbers
		// later.
		return questions.addQuestion(text);
	}

	public void addScore(int score, Date date) {
		ScoreEntry se = new ScoreEntry(score, date);
		scores.add(se);
	}

	public void reset() {
		// Settings, sound lists and stored scores are kept.
		questions.clear();
		feedback.clear();
	}

	public String getAccessAfter() {
		return settings.getString("access-after", "");
	}

	public AccessType getAccessType() {
		String type = settings.getString("access-type", AccessType.DEFAULT
				.getValue());
		// Unset falls back to the default type; a stored string no constant carries gives null.
		return AccessType.fromValue(type);
	}

	public String randomSound(boolean correct) {
		List list;
		if (correct) {
			// An empty list is replaced by a one-entry list holding a built-in file name, so
			// nextInt never gets zero and the pick is always that name.
			if (hasCorrectSounds()) {
				list = getCorrectSounds();
			} else {
				list = new ArrayList();
				list.add("quiz-right-answer.mp3");
			}
		} else {
			if (hasWrongSounds()) {
				list = getWrongSounds();
			} else {
				list = new ArrayList();
				list.add("quiz-wrong-answer.mp3");
			}
		}
		Random r = new Random();
		int i = r.nextInt(list.size());
		return (String) list.get(i);
	}

	public FeedbackList getFeedback() {
		return feedback;
	}

	public int countAnswered() {
		Iterator i = this.getQuestions().iterator();
		int c = 0;
		while (i.hasNext()) {
			Question question = (Question) i.next();
			if (question.isAnswered())
				c++;
		}
		return c;
	}

	public Catalog getSettings() {
		return settings;
	}

	public int getBestScore() {
		return scores.getMaxScore();
	}

	public String getIntroText() {
		return settings.getString("introduction-page-text", "");
	}

	public String getPassMark() {
		return this.getSettings().getString("pass-mark", "");
	}

	public Question getQuestion(int n) {
		return questions.getQuestion(n);
	}

	public int getQuestionTimeLimit() {
		// A zero or negative stored limit falls back to 30 seconds, just like a missing one.
		int limit = settings.getInt("question-time-limit-seconds", QUESTION_TIME_DEFAULT);
		if (limit <= 0)
			limit = QUESTION_TIME_DEFAULT;
		return limit;
	}

	public QuestionList getQuestions() {
		return questions;
	}

	public List getCorrectSounds() {
		return correctSounds;
	}

	public List getWrongSounds() {
		return wrongSounds;
	}

	public boolean hasIntroduction() {
		return settings.getBoolean("introduction-page");
	}

	public boolean hasPassMark() {
		return StringUtils.isNotEmpty(this.getPassMark());
	}

	public boolean hasQuestions() {
		return !questions.isEmpty();
	}

	public boolean hasTimeLimit() {
		return settings.getBoolean("question-time-limit");
	}

	public boolean hasCorrectSounds() {
		return !correctSounds.isEmpty();
	}

	public boolean hasScores() {
		return !scores.isEmpty();
	}

	public boolean hasWrongSounds() {
		return !wrongSounds.isEmpty();
	}

	/**
	 * The number of questions answered correctly in this run.
	 */
	public int getScore() {
		Iterator i = this.getQuestions().iterator();
		int score = 0;
		while (i.hasNext()) {
			Question question = (Question) i.next();
			if (question.isCorrect())
				score++;
		}
		return score;
	}

	/**
	 * True once every question of this run is answered; a quiz without questions is never
	 * completed.
	 */
	public boolean isCompleted() {
		return hasQuestions() && countAnswered() == this.getQuestions().size();
	}

	/**
	 * True when the answered question is the last one, so the run is over and its score is kept.
	 */
	public boolean isFinished(Question q) {
		return q.isAnswered() && isLastQuestion(q);
	}

	/**
	 * Keeps the time taken to answer, given in milliseconds, in whole seconds.
	 */
	public void recordAnswerTime(Question q, long millis) {
		// Integer division drops the remainder, so 1999 ms becomes 1 s; a negative value ends as 0
		// in Question.setTimeTaken.
		setQuestionTime(q, millis / 1000);
	}

	public String getFeedbackAudio(boolean correct) {
		return randomSound(correct);
	}

	/**
	 * This and the methods after it are aliases that forward to the getters above and add no
	 * logic.
	 */
	public Catalog getProperties() {
		return getSettings();
	}

	public String getIntroduction() {
		return getIntroText();
	}

	public boolean hasIntro() {
		return hasIntroduction();
	}

	public boolean isTimed() {
		return hasTimeLimit();
	}

	public int getTimeLimit() {
		return getQuestionTimeLimit();
	}

	public int getTimeLimitSeconds() {
		return getQuestionTimeLimit();
	}

	public boolean showsStatus() {
		return isShowProgress();
	}

	public String getAccessAfterId() {
		return getAccessAfter();
	}

	public AccessType getLockType() {
		return getAccessType();
	}

}
