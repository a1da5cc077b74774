package app.landatro;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.booklist.DataSource;
import app.booklist.TextBuilder;
import app.main.BaseActivity;
import app.publication.Bible;
import app.reader.ContentFragment;
import app.theme.ContentEntry;
import app.theme.EntryList;
import app.theme.ReaderState;

import app.util.StringUtils;

import app.common.ContentWebView;

/**Abstract base for SinglePane, TwoPane, and VerseByVerse reading layout fragments.
 * Each subclass manages a fixed set of book references (1, 2, or 3 books).
 * Subclasses define their mode (SINGLE_PANE/TWO_PANE/VERSE_BY_VERSE) and rendering.*/
public abstract class BookPanelFragment extends ContentFragment{
    /**First book (single pane / first pane).*/
    protected Bible firstBook;
    /**Second book (second pane).*/
    protected Bible secondBook;
    /**Third book (verse-by-verse only).*/
    protected Bible thirdBook;

    /**Snapshot of book IDs for change detection.*/
    private List selectionSnapshot;
    /**Callback for book selection changes.*/
    private LayoutDialogFragment.Listener listener;

    /**Returns the current book for this panel's index (0, 1, or 2).
     @param index panel index.
     @return the book at that index, or null.*/
    private Bible bookAt(int index){
        // Indexes outside 0..2 give null, which handleAction passes on to the listener as the
        // pane's book.
        if(index == 0){
            return firstBook;
        }else if(index == 1){
            return secondBook;
        }else if(index == 2){
            return thirdBook;
        }else{
            return null;
        }
    }

    /**Returns the collection ID of the book at the given panel index.
     @param index panel index.
     @return collection ID or "" if no book at that index.*/
    private String bookIdAt(final int index){
        // Any index other than 0 or 1 reads the third book. An empty pane gives "" so the ID list
        // keeps one slot per pane.
        Bible book = (index == 0)? firstBook : ((index == 1)? secondBook : thirdBook);
        return (book != null)? book.getId() : "";
    }

    /**Returns a list of collection IDs for all three panels.
     Used for change detection via selectionSnapshot.
     @return list of 3 collection ID strings.*/
    private List currentIds(){
        // Always three entries in pane order, so equals compares by position. A book moved from
        // pane 0 to pane 1 counts as a change, as does a pane being emptied.
        List ids = new ArrayList();
        ids.add(bookIdAt(0));
        ids.add(bookIdAt(1));
        ids.add(bookIdAt(2));
        return ids;
    }

    /**Looks the book up again by its ID if it needs a refresh, otherwise returns it as-is.
     @param book Bible to resolve (may be null).
     @return the looked-up Bible, or the original.*/
    private Bible resolveBook(Bible book){
        // Only a non-null book flagged by needsRefresh is looked up again by its ID. The lookup
        // result replaces the reference as returned, including null.
        return (book != null && book.needsRefresh())? getBookSource().lookupBook(book.getId()) : book;
    }

    /**Takes a snapshot of current book IDs for change detection.
     Only takes a snapshot if one does not already exist.*/
    private void ensureSnapshot(){
        // Taken once per fragment instance. Later edits are therefore compared against the
        // selection first loaded from settings, not against the previous edit.
        if(selectionSnapshot == null){
            selectionSnapshot = currentIds();
        }
    }

    /**Builds a TextBuilder whose filter asks the host activity.
     @return TextBuilder with search filter set.*/
    private TextBuilder createSearchFilter(){
        TextBuilder textBuilder = getDocumentTools().newTextBuilder();
        textBuilder.setFilter(new TextBuilder.SearchFilter() {
            @Override
            public boolean matches(final String text) {
                // Each filter query is answered by the host activity, so the rendered layout
                // follows the app's enabled features.
                return getAppActivity().isFeatureEnabled(text);
            }
        });
        return textBuilder;
    }

    /**The host activity.*/
    protected BaseActivity getAppActivity(){
        return (BaseActivity) getActivity();
    }

    /**Returns the selection store for this fragment's mode.
     @return ReaderState for this mode.*/
    protected ReaderState selectionStore(){
        // Each reading mode keeps its own stored entry list, chosen by the subclass's paneMode.
        return getBookSource().getSettings().getLayoutSettings().findLayout(paneMode());
    }

    /**Index of the panel that receives a pending book. Defaults to 0.*/
    protected int paneIndex(){
        return 0;
    }

    /**Returns the callback listener.
     @return the LayoutDialogFragment.Listener.*/
    protected LayoutDialogFragment.Listener getListener(){
        return listener;
    }

    /**Returns the reading mode for this fragment.
     Subclasses must return the corresponding DataSource value.
     @return DataSource mode.*/
    protected abstract DataSource paneMode();

    /**Generates the HTML content for this panel layout.
     Subclasses build their specific layout HTML.
     @param textBuilder TextBuilder instance.
     @return HTML string.*/
    protected abstract String buildText(TextBuilder textBuilder);

    /**Returns true if pending selections differ from the snapshot, indicating unsaved changes.
     Loads settings if needed, then compares current IDs against saved snapshot.
     @return true if changes are pending.*/
    public boolean hasChanges(){
        // Load before taking the snapshot. A snapshot of still-empty fields would be three ""
        // entries, and every stored book would then count as a pending change.
        loadSelections();
        ensureSnapshot();
        return !selectionSnapshot.equals(currentIds());
    }

    /**Loads book selections from settings if not already loaded.
     Populates the first, second, and third book from entry list.*/
    protected void loadSelections(){
        EntryList entries = selectionStore().getEntries();

        // Settings are read only while the first pane is empty, so edits already made are not
        // overwritten by a later render. With an empty stored list the fields stay null, and the
        // next call reads again.
        if(firstBook == null){
            if(!entries.isEmpty()){
                ContentEntry firstEntry = (ContentEntry) entries.get(0);
                firstBook = getBookSource().lookupBook(firstEntry.getText());
            }

            // Entries past the third are ignored; a shorter list leaves the remaining panes as
            // they were.
            if(entries.size() > 1){
                ContentEntry secondEntry = (ContentEntry) entries.get(1);
                secondBook = getBookSource().lookupBook(secondEntry.getText());
            }

            if(entries.size() > 2){
                ContentEntry thirdEntry = (ContentEntry) entries.get(2);
                thirdBook = getBookSource().lookupBook(thirdEntry.getText());
            }
        }
    }

    /**Sets the book at the given panel index and syncs panes.
     @param index panel index (0, 1, or 2).
     @param book Bible to assign.*/
    public void setBookAt(int index, Bible book){
        // Any index other than 0 or 1 is treated as the third pane.
        if(index == 0){
            firstBook = book;
            syncPanes(0);
        }else if(index == 1){
            secondBook = book;
            syncPanes(1);
        }else{
            thirdBook = book;
            syncPanes(2);
        }
        // Render first, then notify, so the dialog can recompute its approve state against the new
        // selection.
        render();
        getListener().onChangesApplied();
    }

    /**Re-resolves book references and re-renders if the fragment is ready.*/
    public void refreshBooks(){
        resolveAllBooks();
        // When the fragment is not ready, only the references are updated; the next render shows
        // them.
        if(isReady()) render();
    }

    /**Resolves all panel book references.
     Calls {@link #resolveBook} on each field and stores the result.*/
    protected void resolveAllBooks(){
        firstBook = resolveBook(firstBook);
        secondBook = resolveBook(secondBook);
        thirdBook = resolveBook(thirdBook);
    }

    /**Saves current selections to settings.*/
    public void saveSelections(){
        ReaderState entries = selectionStore();
        // The list is rebuilt in pane order, and empty panes are skipped. With only the second
        // pane set, its ID is stored first and is loaded back as the first book.
        entries.getEntries().clear();
        if(firstBook != null){
            entries.getEntries().addMainEntry(firstBook.getId());
        }
        if(secondBook != null){
            entries.getEntries().addMainEntry(secondBook.getId());
        }
        if(thirdBook != null){
            entries.getEntries().addMainEntry(thirdBook.getId());
        }
    }

    /**Applies a pending book selection to the panel at this fragment's index.
     Checks panel index and applies the pending book to the corresponding field,
     then syncs panes. No-op if book is null.
     @param book the pending book, may be null.*/
    public void applyPendingBook(final Bible book){
        if(book != null){
            // The target pane comes from the subclass: 0 for single pane, 1 for two pane, and 1 or
            // 2 for verse-by-verse.
            int slot = paneIndex();
            if(slot == 0){
                this.firstBook = book;
            }else if(slot == 1){
                this.secondBook = book;
            }else{
                this.thirdBook = book;
            }
            // Sync before render so the HTML shows any panes the publication adjusted.
            syncPanes(slot);
            render();
        }
    }

    /**Lets the publication adjust the other panes after one was changed.
     Delegates to {@link app.publication.ScriptureReader#reorderBooks} which modifies the array in place.
     If it reports a change, non-null entries of the other panes are adopted.
     @param changedIndex the panel that was just changed (0, 1, or 2).*/
    protected void syncPanes(int changedIndex){
        // reorderBooks edits this array in place. The fields change only through the checks below.
        Bible[] books = new Bible[]{firstBook, secondBook, thirdBook};
        boolean changed = getBookSource().reorderBooks(books, changedIndex);
        if(changed){
            // The pane just changed is never overwritten, and a null from reorderBooks never
            // empties a pane. For example, if books[1] comes back null, secondBook keeps its book.
            if(changedIndex != 0 && books[0] != null){
                firstBook = books[0];
            }
            if(changedIndex != 1 && books[1] != null){
                secondBook = books[1];
            }
            if(changedIndex != 2 && books[2] != null){
                thirdBook = books[2];
            }
        }
    }

    /**Renders the layout content into the web view.
     Loads selections, builds content, and injects into the WebView.*/
    @Override
    protected void render(){
        ContentWebView webView = getWebView();
        // The old content is cleared before selections are loaded and the new HTML is built.
        webView.resetContent();
        webView.clearContent();
        loadSelections();
        // Same load-then-snapshot order as hasChanges, whichever of the two runs first.
        ensureSnapshot();
        final TextBuilder textBuilder = createSearchFilter();
        final String html = buildText(textBuilder);
        getWebView().showHtml(html);
    }

    /**Handles link taps in this layout fragment.*/
    @Override
    protected void handleAction(final String link){
        final String action = StringUtils.extractAction(link);
        // Pane links have the form "I-<n>", where n is the pane index. The tap is forwarded
        // together with the book currently in that pane.
        if(action.startsWith("I-")){
            final String index = action.substring("I-".length());
            final int pane = StringUtils.toInt(index);
            Bible book = bookAt(pane);
            getListener().onModeBookSet(paneMode(), pane, book);
        }
    }

    /**Attaches a callback listener for layout change events.
     Must implement OnLayoutListener interface.*/
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The listener is set only for an Activity context. A host that does not implement the
        // listener fails here, with its name in the message.
        if (context instanceof Activity){
            final Activity activity = (Activity) context;
            try {
                this.listener = (LayoutDialogFragment.Listener)activity;
            }catch (final ClassCastException e){
                throw new ClassCastException(activity + " must implement OnLayoutListener");
            }
        }
    }
}
