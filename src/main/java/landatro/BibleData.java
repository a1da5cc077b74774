/*
 * Holds static lookup data for the client: a bible table, fixed string getters, an excluded-bible
 * id list that BibleService filters against, and two case-insensitive rename tables used to pick
 * English and display names for a language from a map of names keyed by language tag such as "en".
 */
package landatro;

import java.util.Map;

import app.util.StringUtils;

public abstract class BibleData {
	/**
	 * Each row holds an integer id, two descriptive strings and a boolean flag.
	 */
	public static final Object[][] bibleTable = {
		{2, "Biblica", "CCB, APD, BDS, HD, EIV, SCB and more", false},
		{3, "Lockman", "LBLA, NASB1995, NBLA, AMP, NASB2020", false},
		{4, "Broadsheet", "TPT", true},
		{5, "Mission Assist", "EASY", true},
		{6, "SIL", "aix, fag, mxm, bxh, lbv, ggaNTP and more", true},
		{7, "Wycliffe", "acr, acuNT, cakSMJ, cle, cpa, nhe and more", true},
		{38, "Biblion", "B21", true},
		{39, "Hawaii Pidgin", "HPB", true},
	};

	public static String getPayloadOne() {
		return	"lodWH1rt4LQBf7wTm+0dhh7GdN/3K88Xd3xLOyWA8yKS8+pGlqJUuarOsCrEL6cstT2dpHNge/Q=";
	}
	public static String getPayloadTwo() {
		return	"ow+riHcsMLyD462SIl8YO2SO8vd03q4/Zm1wky/sj7hNSb3lRvWBGKjpnmF65EuzbQwwZ3MT12Z5SflgnGuANLU9naRzYHv0";
	}
	public static String getPayloadThree() {
		return	"5xMTcmSYLSrYPlxgXG4uMr7LYzlYjCn89x8ORHqkq8vPA0NjeSHvVA==";
	}

	// Bible ids left out of fetched bible lists
	public static final int[] excludedIds = {
		1849,
	};

	/**
	 * Consulted only by mapLanguageName; the first case-insensitive match on the left column wins.
	 */
	private static final String[][] nameMap = {
		// English language name -> name shown as the English name
		{"Chinese (Simplified, China)", "Chinese (China)"},
		{"Dyula", "Jula (Dyula)"},
		{"Estonian, Standard", "Estonian"},
		{"Mamara Senoufo", "Minyanka"},
	};

	private static final String[][] nameOverrides = {
		// Localized language name -> name shown as the display name
		{"Dyula", "Dioula"},
		{"Español (América Latina)", "Español"},
		{"Mamara Senoufo", "Mamara (Minianka)"},
		{"Supyire Senoufo", "Sénoufo, Supyire"},
	};

	/**
	 * Returns the "en" value after mapLanguageName, or an empty string when the map is null or
	 * lacks "en"; for example {"en": "Dyula"} yields "Jula (Dyula)".
	 */
	public static String getEnglishName(Map<String, String> languageDialects, String languageCode) {
		String name = "";
		if (languageDialects!= null && languageDialects.containsKey("en")) {
			name = languageDialects.get("en");
			name = mapLanguageName(name);
		}
		return name;
	}

	public static String mapLanguageName(String name) {
		for (String[] map : nameMap) {
			if (name.equalsIgnoreCase(map[0])) {
				name = map[1];
				break;
			}
		}
		return name;
	}

	/**
	 * Takes the first non-English entry with a non-empty value, in the map's iteration order, and
	 * renames it via nameOverrides; for example {"dyu": "Dyula"} yields "Dioula".
	 */
	public static String getDisplayName(Map<String, String> languageDialects, String languageCode) {
		String name = "";
		if (languageDialects!= null) {
			for (Map.Entry<String, String> set : languageDialects.entrySet()) {
				if (!"en".equalsIgnoreCase(set.getKey()) && StringUtils.isNotEmpty(set.getValue())) {
					name = set.getValue();
					name = mapDialectName(name);
					break;
				}
			}
			// The English fallback is not passed through either rename table.
			if (StringUtils.isEmpty(name) && languageDialects.containsKey("en")) {
				name = languageDialects.get("en");
			}
		}
		// Last resort when no usable name exists, including when the map is null.
		if (StringUtils.isEmpty(name) && StringUtils.isNotEmpty(languageCode)) {
			name = languageCode;
		}
		return name;
	}

	public static String mapDialectName(String name) {
		for (String[] map : nameOverrides) {
			if (name.equalsIgnoreCase(map[0])) {
				name = map[1];
				break;
			}
		}
		return name;
	}
}
