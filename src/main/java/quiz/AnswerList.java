/*
 * An ordered list of answers with a factory that creates and appends an answer, and scans that
 * report whether any answer carries an image, audio, hint or explanation.
 */
package quiz;

import java.util.ArrayList;
import java.util.Iterator;

public class AnswerList extends ArrayList<Answer> {

	/**
	 * Returns the appended answer so the caller can fill in its optional fields.
	 */
	public Answer addAnswer(String key, boolean correct) {
		Answer answer = new Answer(key, correct);
		this.add(answer);
		return answer;
	}
	
	/**
	 * Each scan stops at the first match and returns false for an empty list.
	 */
	public boolean hasAnyImage() {
		Iterator i = this.iterator();
		while (i.hasNext()) {
			Answer a = (Answer) i.next();
			if (a.hasImage())
				return true;
		}
		return false;
	}
	
	public boolean hasAnyAudio() {
		Iterator i = this.iterator();
		while (i.hasNext()) {
			Answer a = (Answer) i.next();
			if (a.hasAudio())
				return true;
		}
		return false;
	}
	
	public boolean hasAnyHint() {
		Iterator i = this.iterator();
		while (i.hasNext()) {
			Answer a = (Answer) i.next();
			if (a.hasHint())
				return true;
		}
		return false;
	}

	public boolean hasAnyExplanation() {
		Iterator i = this.iterator();
		while (i.hasNext()) {
			Answer a = (Answer) i.next();
			if (a.hasExplanation())
				return true;
		}
		return false;
	}
	
}
