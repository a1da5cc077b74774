package app.landatro;

import app.booklist.DataSource;
import app.booklist.TextBuilder;

/**Fragment for managing the two-pane layout configuration.
 Uses two book references from the TWO_PANE settings.*/
public class TwoPaneFragment extends BookPanelFragment {
    /**Creates a new instance of TwoPaneFragment.
     @return TwoPaneFragment instance.*/
    public static TwoPaneFragment newInstance(){
        return new TwoPaneFragment();
    }

    /**Returns the panel index for two-pane layout.
     @return 1 (second panel).*/
    @Override
    protected int paneIndex(){
        // A pending book goes to the second pane, leaving the first pane's book in place.
        return 1;
    }

    /**Returns the reading mode for this fragment.
     @return DataSource.TWO_PANE.*/
    @Override
    public DataSource paneMode(){
        return DataSource.TWO_PANE;
    }

    /**Generates HTML for the two-pane layout.
     @param contentBuilder TextBuilder instance.
     @return HTML string.*/
    @Override
    protected String buildText(TextBuilder contentBuilder){
        // Only the first two panes are shown; a third book is kept but not rendered.
        String html = contentBuilder.buildTwoPane(firstBook, secondBook);
        return html;
    }
}
