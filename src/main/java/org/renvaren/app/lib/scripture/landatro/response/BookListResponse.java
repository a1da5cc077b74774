/*
 * Gson target for a book-list reply; a reply without a "data" array leaves getData returning null.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A list of books under "data".
 */
public class BookListResponse
{
	@SerializedName("data")
	private List<BookItem> mData;
	
	/**
	 * Gets the books. May be null.
	 *
	 * @return the data
	 */
	public List<BookItem> getData()
	{
		return mData;
	}
	
}
