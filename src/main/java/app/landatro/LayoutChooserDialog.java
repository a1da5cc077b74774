package app.landatro;

import android.os.Bundle;
import android.view.Gravity;

import java.util.List;

import app.audiobook.ui.ListBaseFragment;
import app.booklist.DataSource;
import app.booklist.TextBuilder;
import app.main.AiAppBase;
import app.main.ContentManager;
import app.main.ReaderApp;
import app.publication.Bible;

import app.util.BitmapUtil;

import app.util.StringUtils;

/**Dialogs to choose books to separate panes in the layout configurator.
 * Each DialogFragment lists all the books available for each layout type.
 */
public class LayoutChooserDialog extends ListBaseFragment {
	/** The listener to notify when the user selects a Bible. */
	private LayoutDialogFragment.Listener dialogListener;
	
	/** The list of books to choose from. */
    private List	books;   
	
	private app.publication.ScriptureReader bookLibrary;
	
	private TextBuilder createSearchFilter() {
		TextBuilder textBuilder = searchIndex().newTextBuilder();
		textBuilder.setFilter(new TextBuilder.SearchFilter(){
			@Override
			public boolean matches(final String text) {
				return getAppActivity().isFeatureEnabled(text);
			}
		});
		return textBuilder;
	}
	
	/** Returns the index of the layout that we are choosing a book for. */
	private int itemIndex( ) {
		// Defaults to the first pane when there are no arguments.
		int					index = 0;
		android.os.BaseBundle	args = getArguments();
		if (args != null)
			index = args.getInt("layout-item-index");
		return index;
	}
	
	/** Returns the mode we are choosing a book for. */
	private DataSource layoutMode( ) {
		// Defaults to TWO_PANE when there are no arguments.
		DataSource		rv = DataSource.TWO_PANE;
		android.os.BaseBundle	args = getArguments();
		if (args != null) rv = DataSource.fromCode(args.getString("layout-mode"));
		return rv;
	}
	
	private AiAppBase appBase( ) {
		return (AiAppBase)getAppActivity();
	}
	
	private ContentManager searchIndex( ) {
		AiAppBase	strongRef = appBase();
		// Null when the fragment has no activity.
		return (strongRef != null)? ((ReaderApp)strongRef).getContentManager() : null;
	}
	
	/** Returns the book currently selected for display in the dialog. */
	private Bible selectedBook( ) {
        Bible                     rv = null;
        android.os.BaseBundle	args = getArguments();
        if (args != null){
            String					bookId = args.getString("selected-book-collection");
            // bookLibrary must have been set through setBookLibrary before the content loads.
            rv = bookLibrary.lookupBook(bookId);
        }
		return rv;
	}
	
	/** Returns a new instance of the fragment. */
	public static LayoutChooserDialog newInstance(final DataSource mode, final int itemIndex, final Bible selectedBook) {
		LayoutChooserDialog rv = new LayoutChooserDialog();
		Bundle				args = new Bundle();
		
		args.putString("layout-mode", mode.getCode());
		args.putInt("layout-item-index", itemIndex);
		// An empty ID marks that no book is selected.
		args.putString("selected-book-collection", (selectedBook != null)? selectedBook.getId() : "");
		
		rv.setArguments(args);
		return rv;
	}
	
	public void setBookLibrary(app.publication.ScriptureReader library) {
		this.bookLibrary = library;        
	}
	
	public void setListener(LayoutDialogFragment.Listener listener) {
		dialogListener = listener;
	}
	
	/** Made again after a rotation: the library and the listener are the activity's. */
	@Override
	public void onAttach(android.content.Context context) {
		super.onAttach(context);
		if (bookLibrary == null) {
			setBookLibrary(((app.main.BaseActivity) context).getLibrary());
			setListener((LayoutDialogFragment.Listener) context);
		}
	}
	
	@Override
	protected void loadContent() {
		TextBuilder textBuilder = createSearchFilter();
		// Kept in a field because handleLink resolves "I-<n>" against the same list that was
		// rendered.
		books = bookLibrary.getBooksForLayout(layoutMode(), itemIndex());
		String html = textBuilder.buildBookList(books, selectedBook());
		getWebView().resetContent();
		getWebView().clearContent();
		getWebView().showHtml(html);
	}

	@Override
	protected String getCssClass() {
		return "body.layout";
	}
	
	@Override
	protected int getGravity( ) {
		return Gravity.CENTER;
	}
	
	@Override
	protected int getDialogWidth() {
		// 70% of the screen width. Multiplying before dividing keeps integer precision: 1080 px
		// gives 756.
		return BitmapUtil.getScreenWidth(getActivity()) * 70 / 100;
	}
	
	@Override
	protected int getDialogHeight( ) {
		// 95% of the screen height, truncated: 2340 px gives 2223.
		return (int)(BitmapUtil.getScreenHeight(getActivity()) * 0.95);
	}
	
	/** Handles link taps inside the chooser dialog. */
	@Override
	protected void handleLink(String link) {
		final String action = StringUtils.extractAction(link);
		if (action.startsWith("I-")) {
			final String index = action.substring("I-".length());
			int i = StringUtils.toInt(index);
			Bible book = (Bible)books.get(i);
			// The dialog closes before the listener is told which book was chosen for which mode
			// and pane.
			dismiss();
			dialogListener.onBookChosen(layoutMode(), itemIndex(), book);
		}
	}
}
