/*
 * Models one quiz question: its content and media, its list of answers, and the per-run state
 * (answered, correct, time taken) that Quiz resets before each run. setContent sorts a trimmed
 * content string into a field by what ImageFiles says the name is, and addAnswer does the same for
 * each answer. getType derives the answer layout from hints unless a type was set explicitly, and
 * getColumns turns it into one or two columns. The answer media and explanation getters fall back
 * from the chosen answer to the question's own fields.
 */
package quiz;

import app.model2.ImageFiles;

import java.util.Iterator;

import app.util.StringUtils;

/**
 * A question options model class.
 */
public class Question {

	/**
	 * Layout codes used by getType; TYPE_AUTO means derive the layout from the content rather than
	 * use a set value.
	 */
	private static final int TYPE_AUTO = 0;
	private static final int TYPE_TEXT_ANSWERS = 1;
	private static final int TYPE_IMAGE_ANSWERS = 2;

	private int number;
	private int attempts;
	private String text;
	private String image;
	private String hint;
	private String audio;
	private String video;
	private String explanation;
	private int type = TYPE_AUTO;
	private boolean correct = false;
	private boolean answered = false;
	private long timeTaken = 0L;

	/**
	 * Created once in the constructor and never replaced; getAnswers hands out this same list, so
	 * changes through it, such as the shuffle in Quiz.prepareQuiz, change the question itself.
	 */
	private final AnswerList answers;

	/**
	 * Creates the question from its content string.
	 * 
	 * @param text
	 *            question text or media file name
	 */
	public Question(String text) {
		// A null content leaves every text and media field null.
		this.setContent(text);
		answers = new AnswerList();
	}

	public void setAudio(String a) {
		if (ImageFiles.isAudioFile(a)) {
			this.setVideo(a);
		} else {
			this.audio = a;
		}
	}

	public void setVideo(String a) {
		this.video = a;
	}

	public void setHint(String a) {
		this.hint = a;
	}

	public void setNumber(int n) {
		this.number = n;
	}

	public void setAttempts(int n) {
		this.attempts = n;
	}

	public void setContent(String a) {
		if (a != null) {
			a = a.trim();
			if (ImageFiles.isVideoFile(a)) {
				this.setHint(a);
			} else if (ImageFiles.isAudioFile(a)) {
				this.setImage(a);
			} else {
				this.setText(a);
			}
		}
	}

	public void setText(String t) {
		this.text = t;
	}

	/**
	 * Negative values are clamped to zero, so -5 is stored as 0.
	 */
	public void setTimeTaken(long seconds) {
		this.timeTaken = Math.max(0, seconds);
	}

	public Answer addAnswer(String text, boolean correct) {
		if (ImageFiles.isVideoFile(text)) {
			Answer a = answers.addAnswer("", correct);
			a.setHint(text);
			return a;
		} else if (ImageFiles.isAudioFile(text)) {
			Answer a = answers.addAnswer("", correct);
			a.setText(text);
			return a;
		} else {
			return answers.addAnswer(text, correct);
		}
	}

	public AnswerList getAnswers() {
		return answers;
	}

	public String getImage() {
		return this.image;
	}

	public int getType() {
		int t = type;
		if (t == TYPE_AUTO) {
			// && binds tighter than ||, so this reads (question hint and more than two answers) or
			// any answer hint; with a hint and three answers the layout is image answers, with a
			// hint and two answers it is text unless some answer has a hint.
			boolean imageAnswers = (this.hasHint() && this.getAnswers().size() > 2 || this.getAnswers().hasAnyHint());
			t = imageAnswers ? TYPE_IMAGE_ANSWERS : TYPE_TEXT_ANSWERS;
		}
		return t;
	}

	public String getAudio() {
		return this.audio;
	}

	/**
	 * A null answer is allowed and goes straight to the fallback, the question's audio field,
	 * which is also returned when the answer's image is empty.
	 */
	public String getAnswerImage(Answer a) {
		String image = a != null ? a.getImage() : null;
		if (StringUtils.isEmpty(image)) {
			image = this.getAudio();
		}
		return image;
	}

	public String getVideo() {
		return this.video;
	}

	/**
	 * Unlike getAnswerImage this needs a non-null answer; an empty answer audio falls back to the
	 * question's video field.
	 */
	public String getAnswerAudio(Answer a) {
		String audio = a.getAudio();
		if (StringUtils.isEmpty(audio)) {
			audio = this.getVideo();
		}
		return audio;
	}

	public String getHint() {
		return this.hint;
	}

	public int getNumber() {
		return number;
	}

	/**
	 * Returns the first correct answer in list order, or null if none is marked; a shuffle moves
	 * it but this still finds the same object.
	 */
	public Answer getCorrectAnswer() {
		Iterator i = this.answers.iterator();
		while (i.hasNext()) {
			Answer a = (Answer) i.next();
			if (a.isCorrect())
				return a;
		}
		return null;
	}

	/**
	 * The position reflects the current order, so it changes when Quiz.prepareQuiz shuffles the
	 * answers; -1 means no answer is marked correct.
	 */
	public int getCorrectIndex() {
		Answer a = this.getCorrectAnswer();
		if (a != null) {
			return this.answers.indexOf(a);
		} else {
			return -1;
		}
	}

	public String getText() {
		return this.text;
	}

	public boolean hasAnswers() {
		return !this.answers.isEmpty();
	}

	/**
	 * True when the question has an image or at least one answer has text; the answer scan is
	 * skipped once the image check succeeds.
	 */
	public boolean hasAnswerText() {
		boolean r = this.hasImage();
		if (!r) {
			Iterator i = this.getAnswers().iterator();
			while (i.hasNext()) {
				Answer a = (Answer) i.next();
				if (a.hasText()) {
					r = true;
					break;
				}
			}
		}
		return r;
	}

	public boolean hasImage() {
		return StringUtils.isNotEmpty(this.image);
	}

	public boolean hasAudio() {
		return StringUtils.isNotEmpty(this.audio);
	}

	public boolean hasHint() {
		return StringUtils.isNotEmpty(this.hint);
	}

	/**
	 * Quiz.prepareQuiz reads this on the first question to decide whether to assign attempt
	 * counts.
	 */
	public boolean hasAttempts() {
		return attempts > 0;
	}

	public boolean hasText() {
		return StringUtils.isNotEmpty(this.text);
	}

	public boolean isCorrect() {
		return correct;
	}

	public boolean isAnswered() {
		return answered;
	}

	public void setCorrect(boolean value) {
		this.correct = value;
	}

	public void setAnswered(boolean value) {
		this.answered = value;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}

	/**
	 * Image answers are laid out two to a row, text answers one to a row.
	 */
	public int getColumns() {
		return getType() == TYPE_IMAGE_ANSWERS ? 2 : 1;
	}

	public boolean hasExplanation() {
		return StringUtils.isNotEmpty(this.explanation);
	}

	/**
	 * The explanation of the chosen answer, else that of the question; an audio file name is no
	 * text to show (see getExplanationAudio).
	 */
	public String getExplanation(Answer a) {
		String text = explanationOf(a);
		return ImageFiles.isAudioFile(text) ? null : text;
	}

	/**
	 * The explanation of the chosen answer or of the question when it names an audio file.
	 */
	public String getExplanationAudio(Answer a) {
		String text = explanationOf(a);
		return ImageFiles.isAudioFile(text) ? text : null;
	}

	/**
	 * An answer's own non-empty explanation wins; otherwise the question's is used, which may be
	 * null.
	 */
	private String explanationOf(Answer a) {
		if (a != null && a.hasExplanation()) {
			return a.getExplanation();
		}
		return this.explanation;
	}

	public int getCorrectAnswerIndex() {
		return getCorrectIndex();
	}

	/**
	 * The question's own audio: setAudio keeps an audio file name in the video field.
	 */
	public String getQuestionAudio() {
		return this.video;
	}

	public boolean hasQuestionAudio() {
		return StringUtils.isNotEmpty(this.video);
	}
}
