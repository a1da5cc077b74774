package org.renvaren.app.lib.scripture.landatro.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.util.StringUtils;

/**
 * One book of a Bible. The string has* methods go through StringUtils.hasText, while
 * hasIntroduction is a plain null test.
 */
public class BookItem
{
	@SerializedName("id")
	private String mId;
	
	@SerializedName("full_title")
	private String mFullTitle;
	
	@SerializedName("title")
	private String mTitle;
	
	@SerializedName("abbreviation")
	private String mAbbreviation;
	
	@SerializedName("canon")
	private String mCanon;
	
	/**
	 * May be null. The introduction is held separately in mIntro.
	 */
	@SerializedName("chapters")
	private List<ChapterItem> mChapters;
	
	@SerializedName("intro")
	private ChapterItem mIntro;
	
	public BookItem()
	{
	}
	
	/**
	 * Gets an abbreviated title of the book.
	 *
	 * @return the abbreviation
	 */
	public String getAbbreviation()
	{
		return mAbbreviation;
	}
	
	/**
	 * Gets the canon to which this book belongs.
	 *
	 * @return the canon
	 */
	public String getCanon()
	{
		return mCanon;
	}
	
	/**
	 * Gets the list of chapters of this book.
	 *
	 * @return the chapters
	 */
	public List<ChapterItem> getChapters()
	{
		// Returns the stored list itself, not a copy.
		return mChapters;
	}
	
	/**
	 * Gets the full title of the book.
	 *
	 * @return the full title
	 */
	public String getFullTitle()
	{
		return mFullTitle;
	}
	
	/**
	 * Gets the book's identifier.
	 *
	 * @return the id
	 */
	public String getId()
	{
		return mId;
	}
	
	/**
	 * Gets the book's introduction. May be null.
	 *
	 * @return the introduction
	 */
	public ChapterItem getIntroduction()
	{
		// Check hasIntroduction first, because nothing substitutes an empty item.
		return mIntro;
	}
	
	/**
	 * Gets the title of the book.
	 *
	 * @return the title
	 */
	public String getTitle()
	{
		return mTitle;
	}
	
	/**
	 * Has abbreviation.
	 *
	 * @return the boolean
	 */
	public boolean hasAbbreviation()
	{
		return StringUtils.hasText(mAbbreviation);
	}
	
	/**
	 * Has full title.
	 *
	 * @return the boolean
	 */
	public boolean hasFullTitle()
	{
		return StringUtils.hasText(mFullTitle);
	}
	
	/**
	 * Has introduction.
	 *
	 * @return the boolean
	 */
	public boolean hasIntroduction()
	{
		return mIntro != null;
	}
	
	/**
	 * Has title.
	 *
	 * @return the boolean
	 */
	public boolean hasTitle()
	{
		return StringUtils.hasText(mTitle);
	}
	
}
