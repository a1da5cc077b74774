package app.landatro;

import android.os.Bundle;

import app.publication.Bible;
import app.reader.ContentFragment;

/** Fragment showing a book collection given by its ID in the arguments.
 */
public class BookCollectionFragment extends ContentFragment {
	/** Holds the book this fragment displays. */
	private Bible book;
	
	private Bible currentBook( ) {
		// The book stored by render is preferred. The ID in the arguments is looked up only while
		// none is stored, so a null lookup is retried on the next render.
		Bible rv = book;
		if (rv == null && getArguments() != null){
			String				bookId = getArguments().getString("bookCollectionId");
			rv = getBookSource().lookupBook(bookId);
		}
		return rv;
	}
	
	/** Returns a new instance of BookCollectionFragment for the given book collection ID. */
	public static BookCollectionFragment newInstance(final String bookId) {
		BookCollectionFragment	fragment = new BookCollectionFragment();
		Bundle					args = new Bundle();
		
		args.putString("bookCollectionId", bookId);
		fragment.setArguments(args);
		
		return fragment;
	}

	/**Returns the menu resource ID for this fragment.
     @return the menu ID.*/
    @Override
    public int getMenuId(){
        return 52;
    }
    
	@Override
	protected void render() {
		// The result is kept so later renders skip the lookup.
		book = currentBook();
		String text = getDocumentTools().newTextBuilder().buildBookCollection(book);
		
		getWebView().showHtml(text);		
	}
}
