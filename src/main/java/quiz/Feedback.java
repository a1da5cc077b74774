/*
 * Holds a fixed text and an inclusive score range.
 */
package quiz;

/**
 * The feedback text a quiz shows for a score from one mark to another, both included.
 */
public class Feedback {

	private final String text;
	private final int from;
	private final int to;

	public Feedback(String text, int from, int to) {
		this.text = text;
		this.from = from;
		this.to = to;
	}

	public String getText() {
		return text;
	}

	/**
	 * With from 5 and to 8, scores 5 through 8 match and 9 does not; if from exceeds to, no score
	 * matches.
	 */
	public boolean matches(int score) {
		return score >= from && score <= to;
	}
}
