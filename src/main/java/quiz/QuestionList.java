/*
 * Ordered list of questions addressed by 1-based numbers.
 */
package quiz;

import java.util.ArrayList;

public class QuestionList extends ArrayList {

	public Question addQuestion(String text) {
		Question q = new Question(text);
		this.add(q);
		// Numbered after adding, so the first question gets 1 and each later one its new list
		// size.
		q.setNumber(this.size());
		return q;
	}

	public Question getQuestion(int n) {
		return n <= this.size() ? (Question) this.get(n - 1) : null;
	}
}
