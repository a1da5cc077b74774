/*
 * Keeps feedback entries, each built from a text and a from and to mark, in insertion order;
 * getFeedback returns the text of the first entry whose matches accepts the marks, or null when
 * none does.
 */
package quiz;

import java.util.ArrayList;
import java.util.Iterator;

public class FeedbackList extends ArrayList {

	public void addFeedback(String text, int from, int to) {
		Feedback fb = new Feedback(text, from, to);
		add(fb);
	}

	public String getFeedback(int marks) {
		Iterator i = this.iterator();
		while (i.hasNext()) {
			Feedback fb = (Feedback) i.next();
			if (fb.matches(marks))
				return fb.getText();
		}
		return null;
	}

}
