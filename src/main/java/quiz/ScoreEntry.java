/*
 * Stores one past result as a score and a date, both fixed at creation; only the score is read
 * back.
 */
package quiz;

import java.util.Date;

public class ScoreEntry {

	private final int score;
	private final Date date;

	public ScoreEntry(int score, Date date) {
		this.score = score;
		this.date = date;
	}

	public int getScore() {
		return score;
	}

}
