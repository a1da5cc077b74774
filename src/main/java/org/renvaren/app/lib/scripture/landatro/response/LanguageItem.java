package org.renvaren.app.lib.scripture.landatro.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import landatro.BibleData;

/**
 * This represents detail data about a language in landaTro. It is created by deserializing JSON.
 */
public class LanguageItem
{
	@SerializedName("id")
	private String mId;

	@SerializedName("language")
	private String mLanguage;

	/**
	 * Populations are long. Like the default Bible ID, they read 0 when never assigned.
	 */
	@SerializedName("writing_population")
	private long mWritingPopulation;

	@SerializedName("speaking_population")
	private long mSpeakingPopulation;

	@SerializedName("text_direction")
	private String mTextDirection;

	@SerializedName("scripts")
	private List<String> mScripts;

	@SerializedName("default_bible_id")
	private int mDefaultBibleId;

	@SerializedName("countries")
	private List<String> mCountries;

	@SerializedName("aliases")
	private List<String> mAliases;

	@SerializedName("variants")
	private List<String> mVariants;

	@SerializedName("script_name")
	private String mScriptName;

	@SerializedName("script")
	private String mScript;

	@SerializedName("display_names")
	private Map<String, String> mDisplayNames;

	public LanguageItem()
	{
	}

	/**
	 * Gets aliases.
	 *
	 * @return the aliases
	 */
	public List<String> getAliases()
	{
		return mAliases;
	}

	/**
	 * Gets countries.
	 *
	 * @return the countries
	 */
	public List<String> getCountries()
	{
		return mCountries;
	}

	/**
	 * Gets default bible id.
	 *
	 * @return the default bible id
	 */
	public int getDefaultBibleId()
	{
		return mDefaultBibleId;
	}
	/**
	 * Gets display names.
	 *
	 * @return the display names
	 */
	public Map<String, String> getDisplayNames()
	{
		// Returns the stored map itself, not a copy.
		return mDisplayNames;
	}

	/**
	 * Gets the language name in English.
	 *
	 * @return the english language name
	 */
	public String getEnglishLanguageName()
	{
		// Both name lookups pass the same display-name map and ID to BibleData. The map may be
		// null if it was never assigned.
		return BibleData.getEnglishName(getDisplayNames(), getId());
	}

	/**
	 * Gets id.
	 *
	 * @return the id
	 */
	public String getId()
	{
		return mId;
	}

	/**
	 * Gets language.
	 *
	 * @return the language
	 */
	public String getLanguage()
	{
		return mLanguage;
	}

	/**
	 * Gets localized language name.
	 *
	 * @return the localized language name
	 */
	public String getLocalizedLanguageName()
	{
		return BibleData.getDisplayName(getDisplayNames(), getId());
	}

	/**
	 * Gets script.
	 *
	 * @return the script
	 */
	public String getScript()
	{
		return mScript;
	}

	/**
	 * Gets script name.
	 *
	 * @return the script name
	 */
	public String getScriptName()
	{
		return mScriptName;
	}

	/**
	 * Gets scripts.
	 *
	 * @return the scripts
	 */
	public List<String> getScripts()
	{
		return mScripts;
	}

	/**
	 * Gets speaking population.
	 *
	 * @return the speaking population
	 */
	public long getSpeakingPopulation()
	{
		return mSpeakingPopulation;
	}

	/**
	 * Gets text direction.
	 *
	 * @return the text direction
	 */
	public String getTextDirection()
	{
		return mTextDirection;
	}

	/**
	 * Gets variants.
	 *
	 * @return the variants
	 */
	public List<String> getVariants()
	{
		return mVariants;
	}

	/**
	 * Gets writing population.
	 *
	 * @return the writing population
	 */
	public long getWritingPopulation()
	{
		return mWritingPopulation;
	}

	/**
	 * Has default bible id.
	 *
	 * @return the boolean
	 */
	public boolean hasDefaultBibleId()
	{
		// An unset ID reads 0, so only positive values count. Zero and negative values mean there
		// is no default Bible.
		return mDefaultBibleId > 0;
	}

	/**
	 * Is the text direction of this language right-to-left?
	 *
	 * @return True if this language's text direction is right-to-left.
	 */
	public boolean isRtl()
	{
		// The comparison ignores case: "rtl" and "RTL" give true, and "ltr" gives false. A missing
		// direction also gives false.
		if (mTextDirection != null)
		{
			return mTextDirection.equalsIgnoreCase("rtl");
		}

		return false;
	}

}
