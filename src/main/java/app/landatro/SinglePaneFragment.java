/*
 * Single-pane page of the layout configurator: it keeps one chosen book in firstBook and falls
 * back to the first book the publication lists for single-pane mode. Rendering goes through the
 * base class, which calls buildText. Link actions from the page's HTML select, offer a menu for,
 * or remove a book by its position in that same single-pane list, so a position only points at the
 * right book while the list matches what was rendered.
 */
package app.landatro;

import java.util.List;

import app.booklist.DataSource;
import app.booklist.TextBuilder;
import app.publication.Bible;

import app.util.StringUtils;

/**Fragment managing the single-pane layout configuration.
 Only the first book reference is used.*/
public class SinglePaneFragment extends BookPanelFragment {
    /**Creates a new instance of SinglePaneFragment.
     @return SinglePaneFragment instance.*/
    public static SinglePaneFragment newInstance(){
        return new SinglePaneFragment();
    }

    /**Returns the reading mode for this fragment.
     @return DataSource.SINGLE_PANE.*/
    @Override
    public DataSource paneMode(){
        return DataSource.SINGLE_PANE;
    }

    /**Falls back to the first book in the layout book list if none has been assigned.*/
    @Override
    protected void resolveAllBooks(){
        // Base resolution runs first so a refreshed book is kept; the fallback only fills an empty
        // slot, such as after the shown book was removed.
        super.resolveAllBooks();
        if(firstBook == null){
            List books = getBookSource().getBooksForLayout(DataSource.SINGLE_PANE);
            if(!books.isEmpty()){
                Bible book = (Bible) books.get(0);
                firstBook = book;
            }
        }
    }

    @Override
    protected void handleAction(String link){
        String action = StringUtils.extractAction(link);
        // Each action carries a list position: "I-2" selects the third book of the single-pane
        // list. Positions outside the list are ignored.
        if(action.startsWith("I-")){
            String idx = action.substring("I-".length());
            int index = StringUtils.toInt(idx);
            List books = getBookSource().getBooksForLayout(DataSource.SINGLE_PANE);            
            if(index >= 0 && index < books.size()){
                // Only the field changes here, without a render or a save; the listener is told so
                // that hasChanges can be re-checked against the snapshot, and saveSelections
                // stores the choice later.
                firstBook = (Bible) books.get(index);
                LayoutDialogFragment.Listener listener = getListener();
                listener.onChangesApplied();
            }
        }else if(action.startsWith("M-")){
            String idx = action.substring("M-".length());
            int index = StringUtils.toInt(idx);
            List books = getBookSource().getBooksForLayout(DataSource.SINGLE_PANE);
            if(index >= 0 && index < books.size()){
                Bible book = (Bible) books.get(index);
                Bible full = book;
                // Only removable books get the menu or removal.
                if(full != null && full.isRemovable()){
                    LayoutDialogFragment.Listener listener = getListener();
                    listener.onBookSelectedPending(full);
                }
            }
        }else if(action.startsWith("R-")){
            String idx = action.substring("R-".length());
            int index = StringUtils.toInt(idx);
            List books = getBookSource().getBooksForLayout(DataSource.SINGLE_PANE);
            if(index >= 0 && index < books.size()){
                Bible book = (Bible) books.get(index);
                Bible full = book;
                if(full != null && full.isRemovable()
                        && getDocumentTools().removeBook(full)){
                    // Clearing firstBook before refreshBooks lets resolveAllBooks fall back to the
                    // first remaining listed book; nothing changes unless removeBook reports
                    // success.
                    if(full == firstBook){
                        firstBook = null;
                    }
                    LayoutDialogFragment.Listener listener = getListener();
                    listener.onBookRemoved(full);
                    refreshBooks();
                }
            }
        }
    }

    /**Generates HTML for the single-pane layout.
     @param contentBuilder TextBuilder instance.
     @return HTML string.*/
    @Override
    protected String buildText(TextBuilder contentBuilder){
        String html = contentBuilder.buildSinglePane(firstBook);
        return html;
    }
}
