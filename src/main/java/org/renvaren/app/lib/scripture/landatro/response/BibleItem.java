package org.renvaren.app.lib.scripture.landatro.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.util.StringUtils;

public class BibleItem
{
	@SerializedName("id")
	private int mId;
	
	@SerializedName("language_tag")
	private String mLanguageTag;
	
	@SerializedName("info")
	private String mInfo;
	
	@SerializedName("publisher_url")
	private String mPublisherUrl;
	
	@SerializedName("copyright")
	private String mCopyright;
	
	@SerializedName("promotional_content")
	private String mPromotionalContent;
	
	@SerializedName("books")
	private List<String> mBooks;
	
	@SerializedName("localized_abbreviation")
	private String mLocalizedAbbreviation;
	
	@SerializedName("abbreviation")
	private String mAbbreviation;
	
	@SerializedName("organization_id")
	private String mOrganizationId;
	
	@SerializedName("landatro_deep_link")
	private String mLandaTroDeepLink;
	
	/**
	 * Title and localized title are separate fields, and neither getter falls back to the other.
	 */
	@SerializedName("title")
	private String mTitle;
	
	@SerializedName("localized_title")
	private String mLocalizedTitle;
	
	public BibleItem()
	{
	}
	
	/**
	 * Gets the Bible's abbreviation.
	 *
	 * @return the abbreviation
	 */
	public String getAbbreviation()
	{
		return mAbbreviation;
	}
	
	/**
	 * Gets a list of the identifiers of individual books that exist in this Bible.
	 *
	 * @return the books
	 */
	public List<String> getBooks()
	{
		// Returns the stored list itself, not a copy, so changes made through it alter this item.
		// It may be null.
		return mBooks;
	}
	
	/**
	 * Gets copyright information of the Bible.
	 *
	 * @return the copyright
	 */
	public String getCopyright()
	{
		return mCopyright;
	}
	
	/**
	 * Gets the LandaTro Bible identifier.
	 *
	 * @return the id
	 */
	public int getId()
	{
		return mId;
	}
	
	/**
	 * Gets information about the Bible.
	 *
	 * @return the info
	 */
	public String getInfo()
	{
		return mInfo;
	}
	
	/**
	 * Gets the language tag this Bible belongs to.
	 *
	 * @return the language tag
	 */
	public String getLanguageTag()
	{
		return mLanguageTag;
	}
	
	/**
	 * Gets the localized abbreviated title of the Bible.
	 *
	 * @return the localized abbreviation
	 */
	public String getLocalizedAbbreviation()
	{
		return mLocalizedAbbreviation;
	}
	
	/**
	 * Gets the localized title of the Bible.
	 *
	 * @return the localized title
	 */
	public String getLocalizedTitle()
	{
		return mLocalizedTitle;
	}
	
	/**
	 * Gets the organization ID.
	 *
	 * @return the organization id
	 */
	public String getOrganizationId()
	{
		return mOrganizationId;
	}
	
	/**
	 * Gets the promotional content.
	 *
	 * @return the promotional content
	 */
	public String getPromotionalContent()
	{
		return mPromotionalContent;
	}
	
	/**
	 * Gets the publisher URL.
	 *
	 * @return the publisher url
	 */
	public String getPublisherUrl()
	{
		return mPublisherUrl;
	}
	
	/**
	 * Gets the title of the Bible.
	 *
	 * @return the title
	 */
	public String getTitle()
	{
		return mTitle;
	}
	
	/**
	 * Gets the LandaTro deep link of this Bible.
	 *
	 * @return the you version deep link
	 */
	public String getLandaTroDeepLink()
	{
		return mLandaTroDeepLink;
	}
	
	/**
	 * Has abbreviation boolean.
	 *
	 * @return the boolean
	 */
	public boolean hasAbbreviation()
	{
		// This goes through StringUtils.hasText rather than a plain null test. The other has*
		// methods follow the same rule.
		return StringUtils.hasText(mAbbreviation);
	}
	
	/**
	 * Has copyright boolean.
	 *
	 * @return the boolean
	 */
	public boolean hasCopyright()
	{
		return StringUtils.hasText(mCopyright);
	}
	
	/**
	 * Has organization id boolean.
	 *
	 * @return the boolean
	 */
	public boolean hasOrganizationId()
	{
		return StringUtils.hasText(mOrganizationId);
	}
	
	/**
	 * Has promotional content boolean.
	 *
	 * @return the boolean
	 */
	public boolean hasPromotionalContent()
	{
		return StringUtils.hasText(mPromotionalContent);
	}
	
}
