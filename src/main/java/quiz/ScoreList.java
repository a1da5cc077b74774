/*
 * Keeps past score entries and reports the highest score among them.
 */
package quiz;

import java.util.ArrayList;
import java.util.Iterator;

public class ScoreList extends ArrayList {

	public int getMaxScore() {
		// Starting from 0 means an empty list, or one holding only negative scores, reports 0.
		int max = 0;
		Iterator i = this.iterator();
		while (i.hasNext()) {
			ScoreEntry e = (ScoreEntry) i.next();
			int s = e.getScore();
			if (s > max)
				max = s;
		}
		return max;
	}
}
