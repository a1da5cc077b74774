package app.landatro;

import app.booklist.DataSource;
import app.booklist.TextBuilder;
import app.publication.ScriptureReader;

/**Fragment for managing the verse-by-verse layout configuration.
 Uses up to three book references.*/
public class VerseByVerseFragment extends BookPanelFragment {
    /**Creates a new instance of VerseByVerseFragment.
     @return VerseByVerseFragment instance.*/
    public static VerseByVerseFragment newInstance(){
        return new VerseByVerseFragment();
    }

    /**Returns the panel index for a pending book.
     Returns 2 when the publication reports multiple layouts, otherwise 1.*/
    @Override
    protected int paneIndex(){
        ScriptureReader library = getBookSource();
        // With no publication, or a single layout, the pending book goes to the second pane
        // instead of the third.
        return (library != null && library.hasMultipleLayouts())? 2 : 1;
    }

    /**Returns the reading mode for this fragment.
     @return DataSource.VERSE_BY_VERSE.*/
    @Override
    public DataSource paneMode(){
        return DataSource.VERSE_BY_VERSE;
    }

    @Override
    protected String buildText(TextBuilder contentBuilder){
        return contentBuilder.buildVerseByVerse(firstBook, secondBook, thirdBook);
    }
}
