package search;

import java.util.ArrayList;

import app.util.StringUtils;

/**
 * A list of words together with their positions in the search text.
 *
 */
public class PositionedWordList extends ArrayList<PositionedWord> {
    
    public void addWord(String word, int position) {
        add(new PositionedWord(word, position));
    }
    
    /**
     * Finds the first word after the specified position. If simpleOnly is
     * true, only simple words are returned; otherwise any word can be returned.
     */
    public String findWordAfter(int afterPosition, boolean simpleOnly) {
        // Stays null when no word lies after the position, or none is simple while simpleOnly is
        // true.
        String word= null;
        for (Object o : this) {
            PositionedWord w= (PositionedWord)o;
            // Strictly greater, so a word at exactly afterPosition is skipped.
            if (w.getPosition() > afterPosition) {
                if ( (! simpleOnly) || StringUtils.isSimpleWord(w.getWord())) {
                    word= w.getWord();
                    break;
                }
            }
        }
        return word;
    }
    
    public int indexOfWord(String word) {
        // The loop does not stop at a match, so with duplicates the position of the last match
        // wins; -1 means no match.
        int i= -1;
        for (Object o : this) {
            PositionedWord w= (PositionedWord)o;
            if (w.getWord().equalsIgnoreCase(word)) {
                i= w.getPosition();
            }
        }
        return i;
    }

    /**
     * Stops at the first word past fromPos, so this returns the position of the last word at or
     * before fromPos if the list is in position order.
     */
    public int previousPosition(int fromPos) {
        // Returns 0 when the list is empty or the first word is already past fromPos.
        int prevPos= 0;
        for (Object o : this) {
            PositionedWord word= (PositionedWord)o;
            
            if (word.getPosition() > fromPos) {
                break;
            }
            prevPos= word.getPosition();
        }
        return prevPos;
    }
    
    /**
     * Comparison ignores case, the same as in indexOfWord.
     */
    public boolean containsWord(String word) {
        for (Object o : this) {
            PositionedWord w= (PositionedWord)o;
            if (w.getWord().equalsIgnoreCase(word)) {
                return true;
            }
        }
        return false;
    }

}
