package search;

/**
 * A word found at a position in the search text.
 *
 */
public class PositionedWord {
    
    /**
     * The position is a number compared with others; nothing here checks it against the text
     * length.
     */
    private String word;
    private int position;

    public PositionedWord(String word, int position) {
        this.word= word;
        this.position= position;
    }
    
    public String getWord() {
        return this.word;
    }
    
    public int getPosition() {
        return this.position;
    }
}
