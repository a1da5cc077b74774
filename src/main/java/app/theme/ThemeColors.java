/*
 * Fills a color scheme with built-in colors for six named variants (Normal, Sepia, Dark, Sage,
 * Rose and Charcoal). When the target's current theme is found in the theme list, it then
 * overrides a subset of the Normal values, and two Dark values, with shades taken from that
 * theme's color family. apply sets up default preferences and themes before any color is written.
 * applyColors copies every tag-matching row of the static table first, so that the theme-derived
 * overrides run afterwards and replace those values. Each row is read once per color item of the
 * target, and the item's name selects the table column. paletteColor picks one of ten shades by an
 * index taken modulo 10, either from fixed dark grays or from a shaded color family for light
 * aliases.
 */
package app.theme;

import java.util.ArrayList;

import app.colors.ColorItem;
import app.colors.ColorScheme;
import app.colors.ColorSetting;
import app.style.ThemeEntry;
import app.style.ThemeManager;
import app.util.ColorUtils2;
import app.util.StringUtils;

/**
 * Abstract, with only static members here; setColor, addTheme, setDefaultPreferences, isDark and
 * getColorFamily are called unqualified and are not declared in this class, so they come through
 * the ThemeManager superclass chain.
 */
public abstract class ThemeColors extends ThemeManager {

	// Built-in colors table
	// tag - "S" and/or "R", matched against the target's tag settings
	// constant name
	// Normal theme color
	// Sepia theme color
	// Dark theme color
	// Sage theme color
	// Rose theme color
	// Charcoal theme color
	private static final String[][] colorTable = {
		
		{"SR", "PrimaryColor", "#3F51B5", "#4E342E", "#181818", "#4F7F5A", "#A45A6A", "#555555"},
		{"SR", "PrimaryDarkColor", "#303F9F", "#3E2723", "#121212", "#3D6647", "#7F3D4B", "#454545"},
		{"SR", "AccentColor", "#000000", "#3E2723", "#121212", "#2F5D3C", "#7F3D4B", "#454545"},
		{"SR", "ControlColor", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
		{"SR", "ActionBarColor", "PrimaryColor", "PrimaryColor", "PrimaryColor", "PrimaryColor", "PrimaryColor", "PrimaryColor"},
		{"SR", "ActionBarIconColor", "ControlColor", "ControlColor", "ControlColor", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
		{"SR", "TextColor", "#2A2A2A", "#5a4129", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"SR", "TitlesColor", "#2A2A2A", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"S-", "VerseNumberColor", "blue", "#8d6e63", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"SR", "ChordTextColor", "#0000FF", "#0000FF", "#64B5F6", "#24382A", "#4A2430", "#EEEEEE"},
		{"SR", "TextHighlightColor", "#ffff99", "#ffff99", "#404040", "#E7F2B8", "#FFE5B4", "#606060"},
		{"SR", "LinkColor", "#2A2A2A", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"SR", "HintColor", "#303030", "#513a24", "#a0a0a0", "#5E7165", "#785866", "#C8C8C8"},
		{"SR", "BackgroundColor", "#F2F2F2", "#F4E8D0", "#000000", "#FAFDF8", "#FFF5F7", "#3A3A3A"},
		{"SR", "DialogBackgroundColor", "#f0f0f0", "#e9d8ba", "#303030", "#FAFDF8", "#FFFAFB", "#454545"},
		{"SR", "FootnoteBackgroundColor", "#e0e0e0", "#e9d8ba", "#1a1a1a", "#E4F0DF", "#F7E0E6", "#424242"},
		{"SR", "PopupBackgroundColor", "#e6e6e6", "#e9d8ba", "#202020", "#FAFDF8", "#FFFAFB", "#454545"},
		{"SR", "FooterBackgroundColor", "#e0e0e0", "#DCCBAD", "#252525", "#E4F0DF", "#F7E0E6", "#424242"},
		{"S-", "FooterPane2BackgroundColor", "#d0d0d0", "#D9C6A5", "#252525", "#E4F0DF", "#F7E0E6", "#424242"},
		{"S-", "AnnotationItemBackgroundColor", "#ffffff", "#ECDDC4", "#202020", "#D7E8CF", "#F1D4DC", "#505050"},
		{"S-", "HistoryItemBackgroundColor", "#ffffff", "#ECDDC4", "#202020", "#D7E8CF", "#F1D4DC", "#505050"},
		{"SR", "DividerColor", "#d0d0d0", "#d1c3a8", "#404040", "#C8DCC1", "#E3BEC8", "#666666"},
		{"S-", "ImageTabsBackgroundColor", "#ffffff", "#e9d8ba", "#303030", "#E4F0DF", "#F7E0E6", "#424242"},
		{"SR", "BlockBackgroundColor1", "#d0d0d0", "#d1c3a8", "#404040", "#D7E8CF", "#F1D4DC", "#606060"},
		{"SR", "BlockBackgroundColor2", "#FFFFCC", "#FFFFCC", "#FFFFCC", "#FFFFCC", "#FFFFCC", "#FFFFCC"},
		{"SR", "BlockBackgroundColor3", "#B8FBF9", "#B8FBF9", "#B8FBF9", "#B8FBF9", "#B8FBF9", "#B8FBF9"},
		{"SR", "BlockBackgroundColor4", "#D6FFEA", "#D6FFEA", "#D6FFEA", "#D6FFEA", "#D6FFEA", "#D6FFEA"},
		{"SR", "BookTabsBackgroundColor", "#e0e0e0", "#e3cda7", "#1a1a1a", "#E4F0DF", "#F7E0E6", "#424242"},
		{"SR", "BookTabsIconColor", "PrimaryColor", "#513a24", "#e0e0e0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
		{"SR", "BookTabsTextColor", "PrimaryColor", "#513a24", "#e0e0e0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
		{"SR", "BookTabsIndicatorColor", "PrimaryColor", "#513a24", "#e0e0e0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
		{"SR", "SliderBarColor", "#D3D3D3", "#d1c3a8", "#FFFFFF", "#CFE3C8", "#EED0D8", "#666666"},
		{"SR", "SliderProgressColor", "PrimaryColor", "#8d6e63", "#e0e0e0", "#4F7F5A", "#A45A6A", "#D0D0D0"},
		{"SR", "DialogButtonColor", "PrimaryColor", "PrimaryColor", "#e0e0e0", "#4F7F5A", "#A45A6A", "#D0D0D0"},
		{"SR", "ShareButtonColor", "PrimaryColor", "PrimaryColor", "PrimaryColor", "#4F7F5A", "#A45A6A", "#555555"},
		{"SR", "ShareButtonTextColor", "ControlColor", "ControlColor", "ControlColor", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
		{"S-", "Pane1BackgroundColor", "#f0f0f0", "#e9d8ba", "#000000", "#F3FAF1", "#FFF5F7", "#3A3A3A"},
		{"S-", "Pane2BackgroundColor", "#e0e0e0", "#E6D3B2", "#101010", "#E4F0DF", "#F7E0E6", "#424242"},
		{"S-", "Pane1NameTextColor", "#909090", "#AA796E", "#707070", "#52685A", "#6D4450", "#EEEEEE"},
		{"S-", "Pane2NameTextColor", "#909090", "#AA796E", "#707070", "#52685A", "#6D4450", "#EEEEEE"},
		{"S-", "PaneSeparatorColor", "#d0d0d0", "#AA796E", "#505050", "#C8DCC1", "#E3BEC8", "#666666"},
		{"S-", "PaneSeparatorHandleColor", "#c0c0c0", "#AA796E", "#909090", "#c0c0c0", "#c0c0c0", "#909090"},
		{"S-", "PaneSeparatorHandleGripColor", "#f0f0f0", "#D9C4BF", "#040404", "#f0f0f0", "#f0f0f0", "#040404"},
		{"S-", "PaneNameBorderColor", "#d3d3d3", "#AA796E", "#707070", "#C8DCC1", "#E3BEC8", "#666666"},
		{"S-", "LayoutBackgroundColor", "#f4f4f4", "#e9d8ba", "#000000", "#F3FAF1", "#FFF5F7", "#3A3A3A"},
		{"S-", "LayoutTitleColor", "#000000", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"S-", "LayoutSubtitleColor", "#000000", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"S-", "LayoutSubtitleBackgroundColor", "#e5e5e5", "#dccbad", "#252525", "#E4F0DF", "#F7E0E6", "#424242"},
		{"S-", "LayoutItemNameColor", "#000000", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"S-", "LayoutItemDescriptionColor", "#000000", "#5a4129", "#e0e0e0", "#52685A", "#6D4450", "#EEEEEE"},
		{"S-", "LayoutItemBlockShadowColor", "#e0e0e0", "#dccbad", "#101010", "#e0e0e0", "#e0e0e0", "#101010"},
		{"S-", "LayoutItemSelectedBackgroundColor", "#e0e0e0", "#d0c0a4", "#404040", "#D7E8CF", "#F1D4DC", "#4A4A4A"},
		{"S-", "LayoutTabsIndicatorColor", "PrimaryColor", "PrimaryColor", "#e0e0e0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
		{"S-", "LayoutButtonColor", "#e0e0e0", "#d0c0a4", "#404040", "#DDEBD7", "#F5DDE4", "#454545"},
		{"S-", "LayoutButtonTextColor", "#000000", "#513a24", "#e0e0e0", "#000000", "#000000", "#e0e0e0"},
		{"S-", "LayoutSearchTextColor", "#000000", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"S-", "LayoutSearchHintColor", "#707070", "#513a24", "#a0a0a0", "#5E7165", "#785866", "#C8C8C8"},
		{"S-", "LayoutSearchLineColor", "PrimaryColor", "#513a24", "#e0e0e0", "PrimaryColor", "PrimaryColor", "#e0e0e0"},
		{"S-", "LayoutPopupMenuColor", "#ffffff", "#e9d8ba", "#303030", "#ffffff", "#ffffff", "#3A3A3A"},
		{"S-", "LayoutPopupMenuTextColor", "#000000", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"SR", "ChapterButtonColor", "#dddded", "#D7CCC8", "#303030", "#DDEBD7", "#F5DDE4", "#454545"},
		{"SR", "ChapterButtonTextColor", "#000000", "#000000", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"SR", "ChapterButtonIntroColor", "#e5e5d8", "#EFEBE9", "#383838", "#EDF6EA", "#FBEAF0", "#505050"},
		{"SR", "BookListDefaultColor", "#e8e8e8", "#ded4c1", "#101010", "#EDF6EA", "#FBEAF0", "#505050"},
		{"SR", "BookButtonDefaultColor", "#dddded", "#D7CCC8", "#202020", "#DDEBD7", "#F5DDE4", "#454545"},
		{"SR", "BookButtonTextColor", "#000000", "#000000", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"SR", "ButtonSelectedColor", "#cccccc", "#BCAAA4", "#101010", "#DDEBD7", "#F5DDE4", "#454545"},
		{"SR", "DrawerBackgroundColor", "#FFFFFF", "#e9d8ba", "#101010", "#FAFDF8", "#FFFAFB", "#454545"},
		{"SR", "DrawerItemTextColor", "#212121", "#212121", "#D0D0D0", "#52685A", "#6D4450", "#EEEEEE"},
		{"SR", "DrawerItemIconColor", "#757575", "#757575", "#C0C0C0", "#5C6F60", "#7D6570", "#D0D0D0"},
		{"S-", "BottomNavigationBackgroundColor", "#FFFFFF", "#ECDDC4", "#242424", "#E4F0DF", "#F7E0E6", "#424242"},
		{"S-", "BottomNavigationItemIconColor", "#757575", "#757575", "#C0C0C0", "#5C6F60", "#7D6570", "#D0D0D0"},
		{"S-", "BottomNavigationSelectedItemIconColor", "#151515", "#151515", "#E0E0E0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
		{"S-", "BottomNavigationItemTextColor", "#212121", "#212121", "#D0D0D0", "#24382A", "#4A2430", "#D0D0D0"},
		{"S-", "BottomNavigationSelectedItemTextColor", "#151515", "#151515", "#E0E0E0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
		{"SR", "SearchTextColor", "#000000", "#000000", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"SR", "SearchButtonColor", "#505050", "#505050", "#505050", "#4F7F5A", "#A45A6A", "#D0D0D0"},
		{"SR", "SearchButtonTextColor", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
		{"SR", "SearchProgressButtonColor", "#a0a0a0", "#a0a0a0", "#a0a0a0", "#a0a0a0", "#a0a0a0", "#D0D0D0"},
		{"SR", "SearchProgressButtonTextColor", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
		{"SR", "SearchResultSelectedBackgroundColor", "#e0e0e0", "#d0c0a4", "#404040", "#D7E8CF", "#F1D4DC", "#606060"},
		{"SR", "SettingsTitleColor", "#000000", "#000000", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"SR", "SettingsSummaryColor", "#606060", "#606060", "#b0b0b0", "#5E7165", "#785866", "#C8C8C8"},
		{"SR", "SettingsSeparatorColor", "#e0e0e0", "#c9c2c0", "#404040", "#C8DCC1", "#E3BEC8", "#666666"},
		{"S-", "HighlighterPenYellow", "#FFFFCC", "#FFFFCC", "#FFFFCC", "#FFFFCC", "#FFFFCC", "#FFFFCC"},
		{"S-", "HighlighterPenGreen", "#D6FFEA", "#D6FFEA", "#D6FFEA", "#D6FFEA", "#D6FFEA", "#D6FFEA"},
		{"S-", "HighlighterPenBlue", "#B8FBF9", "#B8FBF9", "#B8FBF9", "#B8FBF9", "#B8FBF9", "#B8FBF9"},
		{"S-", "HighlighterPenOrange", "#FFE6BC", "#FFE6BC", "#FFE6BC", "#FFE6BC", "#FFE6BC", "#FFE6BC"},
		{"S-", "HighlighterPenPink", "#FFD6FF", "#FFD6FF", "#FFD6FF", "#FFD6FF", "#FFD6FF", "#FFD6FF"},
		{"S-", "HighlighterPenTextColor", "#000000", "#5a4129", "#000000", "#000000", "#000000", "#000000"},
		{"SR", "AudioBarColor", "#ffffff", "#ECDDC4", "#242424", "#E4F0DF", "#F7E0E6", "#424242"},
		{"SR", "AudioBarIconColor", "#757575", "#757575", "#C0C0C0", "#5C6F60", "#7D6570", "#D0D0D0"},
		{"SR", "AudioBarPlayIconColor", "#757575", "#757575", "#C0C0C0", "#5C6F60", "#7D6570", "#D0D0D0"},
		{"SR", "ToolbarShadowColor", "#d0d0d0", "#D0B294", "#404040", "#C8DCC1", "#E3BEC8", "#666666"},
		{"SR", "FeedBackgroundColor", "#f4f4f4", "#e9d8ba", "#000000", "#F3FAF1", "#FFF5F7", "#3A3A3A"},
		{"SR", "FeedItemBackgroundColor", "#ffffff", "#f4ebdc", "#303030", "#FAFDF8", "#FFFAFB", "#454545"},
		{"SR", "FeedItemBlockShadowColor", "#e0e0e0", "#8b816f", "#101010", "#e0e0e0", "#e0e0e0", "#101010"},
		{"SR", "FeedItemTouchColor", "#eeeeee", "#d1c2a7", "#404040", "#D7E8CF", "#F1D4DC", "#505050"},
		{"SR", "FeedButtonColor", "#e0e0e0", "#d0c0a4", "#404040", "#D7E8CF", "#F1D4DC", "#505050"},
		{"SR", "FeedButtonTextColor", "#000000", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"SR", "QuizAnswerBackgroundColor", "#dddded", "#D7CCC8", "#303030", "#DDEBD7", "#F5DDE4", "#454545"},
		{"SR", "QuizAnswerHighlightBackgroundColor", "#d4d4ee", "#D3C6C1", "#202020", "#C8DCC1", "#E3BEC8", "#5A5A5A"},
		{"SR", "QuizAnswerTextColor", "#000000", "#000000", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"SR", "QuizRightAnswerBackgroundColor", "#008000", "#008000", "#008000", "#008000", "#008000", "#008000"},
		{"SR", "QuizRightAnswerTextColor", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff"},
		{"SR", "QuizWrongAnswerBackgroundColor", "#c11b17", "#c11b17", "#c11b17", "#c11b17", "#c11b17", "#c11b17"},
		{"SR", "QuizWrongAnswerTextColor", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff"},
		{"SR", "VideoBackgroundColor", "#e0e0e0", "#e0e0e0", "#303030", "#EDF6EA", "#FBEAF0", "#454545"},
		{"S-", "TextSelectionBarColor", "#ffffff", "#ECDDC4", "#242424", "#E4F0DF", "#F7E0E6", "#424242"},
		{"S-", "TextSelectionBarIconColor", "#757575", "#757575", "#C0C0C0", "#5C6F60", "#7D6570", "#D0D0D0"},
		{"SR", "ContentsBackgroundColor", "#f4f4f4", "#e9d8ba", "#000000", "#F3FAF1", "#FFF5F7", "#3A3A3A"},
		{"SR", "ContentsItemBlockRefColor", "#ffffff", "#f2e9d8", "#202020", "#FAFDF8", "#FFFAFB", "#454545"},
		{"SR", "ContentsItemBlockScreenColor", "#fdfdfd", "#f2e9d8", "#202020", "#FAFDF8", "#FFFAFB", "#454545"},
		{"SR", "ContentsItemBlockShadowColor", "#e0e0e0", "#e0e0e0", "#101010", "#e0e0e0", "#e0e0e0", "#101010"},
		{"SR", "ContentsItemTouchColor", "#eeeeee", "#d1c2a7", "#151515", "#D7E8CF", "#F1D4DC", "#505050"},
		{"SR", "ContentsTitleColor", "#000000", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"SR", "ContentsSubtitleColor", "#000000", "#5a4129", "#e0e0e0", "#52685A", "#6D4450", "#EEEEEE"},
		{"SR", "ContentsReferenceColor", "#000000", "#5a4129", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"SR", "ContentsHeadingTitleColor", "#000000", "#5a4129", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"SR", "ContentsHeadingSubtitleColor", "#000000", "#5a4129", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"SR", "DownloadItemBackgroundColor", "#ffffff", "#ECDDC4", "#202020", "#FAFDF8", "#FFFAFB", "#454545"},
		{"SR", "DownloadSelectedBackgroundColor", "#e0e0e0", "#DCCBAD", "#404040", "#D7E8CF", "#F1D4DC", "#606060"},
		{"SR", "DownloadProgressBarColor", "#3F51B5", "#4E342E", "#fefefe", "#4F7F5A", "#A45A6A", "#D0D0D0"},
		{"SR", "DownloadProgressBackgroundColor", "#f3f3f3", "#f3f3f3", "#303030", "#CFE3C8", "#EED0D8", "#5A5A5A"},
		{"SR", "OnboardingBackgroundColor", "#ffffff", "#ECDDC4", "#202020", "#FAFDF8", "#FFFAFB", "#454545"},
		{"SR", "OnboardingTitleColor", "#000000", "#5a4129", "#ffffff", "#24382A", "#4A2430", "#EEEEEE"},
		{"SR", "OnboardingSubtitleColor", "#505050", "#5a4129", "#fefefe", "#52685A", "#6D4450", "#EEEEEE"},
		{"S-", "PlanBackgroundColor", "#f0f0f0", "#e9d8ba", "#000000", "#F3FAF1", "#FFF5F7", "#3A3A3A"},
		{"S-", "PlanButtonColor", "#dddddd", "#dcc09c", "#303030", "#DDEBD7", "#F5DDE4", "#454545"},
		{"S-", "PlanButtonTextColor", "#000000", "#000000", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"S-", "PlanTabsBackgroundColor", "#e0e0e0", "#e3cda7", "#1a1a1a", "#E4F0DF", "#F7E0E6", "#424242"},
		{"S-", "PlanTabsIndicatorColor", "PrimaryColor", "#513a24", "#e0e0e0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
		{"S-", "PlanTabsIconColor", "PrimaryColor", "#513a24", "#e0e0e0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
		{"S-", "PlanTabsTextColor", "PrimaryColor", "#513a24", "#e0e0e0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
		{"S-", "PlanDayUnselectedBackgroundColor", "#e0e0e0", "#e3cda7", "#1a1a1a", "#E4F0DF", "#F7E0E6", "#424242"},
		{"S-", "PlanDayEmptyBackgroundColor", "#c0c0c0", "#b48b6a", "#101010", "#c0c0c0", "#c0c0c0", "#101010"},
		{"S-", "PlanItemTouchColor", "#e5e5e5", "#e5e5e5", "#151515", "#e5e5e5", "#e5e5e5", "#151515"},
		{"S-", "PlanProgressBackgroundColor", "#e0e0e0", "#e3cda7", "#252525", "#D7E8CF", "#F1D4DC", "#505050"},
		{"S-", "PlanDateTimeBackgroundColor", "#e0e0e0", "#e3cda7", "#1a1a1a", "#E4F0DF", "#F7E0E6", "#424242"},
		{"S-", "ResourceConfigBackgroundColor", "#f0f0f0", "#e9d8ba", "#000000", "#F3FAF1", "#FFF5F7", "#3A3A3A"},
		{"S-", "ResourceBackgroundColor", "#e6e6e6", "#DECDB0", "#202020", "#EDF6EA", "#FBEAF0", "#454545"},
		{"S-", "ResourceButtonBackgroundColor", "#e6e6e6", "#DECDB0", "#202020", "#EDF6EA", "#FBEAF0", "#454545"},
		{"S-", "ResourceButtonTextColor", "#ffffff", "#e9d8ba", "#ffffff", "#24382A", "#4A2430", "#EEEEEE"},
		{"S-", "ResourceButtonHoverColor", "#e6e6e6", "#DECDB0", "#202020", "#EDF6EA", "#FBEAF0", "#454545"},
		{"S-", "VerseByVerseColor1", "#000080", "#000080", "#e0ffff", "#000080", "#000080", "#e0ffff"},
		{"S-", "VerseByVerseColor2", "#8b008b", "#8b008b", "#ffb6c1", "#8b008b", "#8b008b", "#ffb6c1"},
		{"S-", "AssistantBackgroundColor", "#f0f0f0", "#e9d8ba", "#000000", "#F3FAF1", "#FFF5F7", "#3A3A3A"},
		{"S-", "AssistantButtonColor", "#dddddd", "#dcc09c", "#303030", "#DDEBD7", "#F5DDE4", "#454545"},
		{"S-", "AssistantButtonTextColor", "#000000", "#000000", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
		{"S-", "AssistantChatQuestionColor", "#eeeeee", "#F4E8D0", "#303030", "#E4F0DF", "#F7E0E6", "#505050"},
		{"S-", "AssistantHintTextColor", "#707070", "#8A6A4E", "#B8B8B8", "#7B8F82", "#9A7886", "#D8D8D8"},
		{"S-", "AssistantTaskColor1", "#000000", "#000000", "#000000", "#000000", "#000000", "#000000"},
		{"S-", "AssistantTaskColor2", "#000000", "#000000", "#000000", "#000000", "#000000", "#000000"},
		{"S-", "AssistantTaskColor3", "#000000", "#000000", "#000000", "#000000", "#000000", "#000000"},
		{"S-", "AssistantTaskColor4", "#000000", "#000000", "#000000", "#000000", "#000000", "#000000"},
		{"S-", "AssistantTaskBackgroundColor1", "#D7E8FA", "#D7E8FA", "#D7E8FA", "#D7E8FA", "#D7E8FA", "#D7E8FA"},
		{"S-", "AssistantTaskBackgroundColor2", "#E3F4E1", "#E3F4E1", "#E3F4E1", "#E3F4E1", "#E3F4E1", "#E3F4E1"},
		{"S-", "AssistantTaskBackgroundColor3", "#FADDE1", "#FADDE1", "#FADDE1", "#FADDE1", "#FADDE1", "#FADDE1"},
		{"S-", "AssistantTaskBackgroundColor4", "#FFF9C4", "#FFF9C4", "#FFF9C4", "#FFF9C4", "#FFF9C4", "#FFF9C4"},
		{"SR", "CustomColor1", "#FF0000", "#FF0000", "#FF0000", "#FF0000", "#FF0000", "#FF0000"},
		{"SR", "CustomColor2", "#00FF00", "#00FF00", "#00FF00", "#00FF00", "#00FF00", "#00FF00"},
		{"SR", "CustomColor3", "#0000FF", "#0000FF", "#0000FF", "#0000FF", "#0000FF", "#0000FF"},
		{"SR", "CustomColor4", "#00FFFF", "#00FFFF", "#00FFFF", "#00FFFF", "#00FFFF", "#00FFFF"},
		{"SR", "CustomColor5", "#FFFF00", "#FFFF00", "#FFFF00", "#FFFF00", "#FFFF00", "#FFFF00"},
	};
	
	// Shade table for palette colors, selected by index modulo 10
	// row number
	// shade value used with a color family for light themes
	// color used for dark themes
	private static final String[][] shadeTable = {
		{"0", "150", "#151515"},
		{"1", "80", "#303030"},
		{"2", "125", "#252525"},
		{"3", "175", "#181818"},
		{"4", "100", "#292929"},
		{"5", "75", "#101010"},
		{"6", "120", "#303030"},
		{"7", "90", "#212121"},
		{"8", "140", "#151515"},
		{"9", "100", "#282828"}
	};
	
	/** Adds the default themes and applies the built-in colors to the target's color scheme. */
	public static void apply(ThemeTarget ps) {
		// Preferences and the extra themes are set up before any color is written to the scheme.
		addDefaultThemes(ps);
		// Passes the target's own scheme as cs, so both the writes and the VerseNumberColor check
		// inside applyColors refer to the same scheme.
		applyColors(ps, ps.getColorScheme());
	}
	
	/**
	 * Works in two passes on cs: the table rows for the target's tags, then the theme-specific
	 * overrides, which must come second because they write over values the first pass set.
	 */
	public static void applyColors(ThemeTarget ps, ColorScheme cs) {
		// Writes every tag-matching table row for each of the target's color items; when no theme
		// is found below, these table values are the final result.
		applyColorRows(ps, cs, colorTable);
		
		// The lookup uses the target's current theme name; a null result skips every override,
		// leaving only the table values.
		ThemeEntry theme = ThemeManager.getThemeList().findTheme(ps.getThemeName());
		
		if (theme != null) {

			// The category must be non-null, since equals is called on it below; it decides the
			// gray substitution and the ControlColor choices.
			String category = theme.getCategory();
			String family = theme.getFamily();
			// title becomes both PrimaryColor and DownloadProgressBarColor for the Normal column.
			String title = ColorUtils2.getFamilyColor(family, theme.getShade());
			int shade = StringUtils.toInt(theme.getShade());
			// The darker shade key is the theme shade plus this step: shade "500" gives 500 + 200
			// = 700, so prime is the family's "700" entry, while shade "1000" gives 1000 + 100 =
			// 1100.
			int shadeIncr = (shade < 1000 ? 200 : 100);
			// White and Amber share a branch in two places below: the ControlColor name for tab,
			// button and slider colors, and the gray swap.
			boolean whiteAmber = (category.equals("White") || category.equals("Amber"));
			
			// secondary uses the theme's own title shade key, and the others use fixed keys from
			// 800 down to 75, each passed with black or a light gray as its third argument.
			String secondary = ThemeManager.getPaletteColor(family, theme.getTitleShade(), "#000000");
			String primary = ThemeManager.getPaletteColor(family, "800", "#000000");
			String mediumdark = ThemeManager.getPaletteColor(family, "700", "#000000");
			// prime is built from the computed key, for example "700" when the theme shade is 500.
			String prime = ThemeManager.getPaletteColor(family, Integer.toString(shade + shadeIncr), "#000000");
			String mediumlight = ThemeManager.getPaletteColor(family, "300", "#c0c0c0");
			String semilight = ThemeManager.getPaletteColor(family, "200", "#d0d0d0");
			String light = ThemeManager.getPaletteColor(family, "100", "#e0e0e0");
			String paler = ThemeManager.getPaletteColor(family, "75", "#f0f0f0");
			
			setColor(cs, "PrimaryColor", "Normal", title);
			
			// AccentColor and ControlColor come straight from the theme entry rather than from the
			// palette.
			setColor(cs, "PrimaryDarkColor", "Normal", prime);
			setColor(cs, "AccentColor", "Normal", theme.getAccentColor());
			setColor(cs, "ControlColor", "Normal", theme.getControlColor());
			
			// The same secondary shade colors titles, contents titles, links and layout titles, so
			// they stay matched.
			setColor(cs, "TitlesColor", "Normal", secondary);
			setColor(cs, "ContentsTitleColor", "Normal", secondary);
			setColor(cs, "LinkColor", "Normal", secondary);
			// LinkColor and VerseNumberColor are the only colors given a Dark value here, both
			// from the family's own 100 shade, because these lines run before light may be swapped
			// for gray below.
			setColor(cs, "LinkColor", "Dark", light);
			
			setColor(cs, "LayoutTitleColor", "Normal", secondary);
			
			// The presence check reads the target's scheme rather than cs, and the two writes that
			// follow go to cs; the block is skipped when that color is absent.
			if (ps.getColorScheme().hasColor("VerseNumberColor")) {
				String colorSecondary = "VerseNumberColor";
				setColor(cs, colorSecondary, "Normal", mediumdark);
				setColor(cs, colorSecondary, "Dark", light);
			}
			
			// Black, White and Amber categories replace semilight, light and paler with Grey
			// shades 400, 350 and 320; mediumlight, primary and mediumdark keep the family colors,
			// and every call after this point uses the replaced values.
			if (category.equals("Black") || whiteAmber) {
				semilight = ThemeManager.getPaletteColor("Grey", "400", "#d0d0d0");
				light = ThemeManager.getPaletteColor("Grey", "350", "#e0e0e0");
				paler = ThemeManager.getPaletteColor("Grey", "320", "#f0f0f0");
			}
			
			// The value is the name of another constant rather than a hex code, just as the table
			// cells "PrimaryColor" and "ControlColor" are; White and Amber use ControlColor, and
			// every other category uses PrimaryColor.
			String prime1 = whiteAmber ? "ControlColor" : "PrimaryColor";
			
			// The same constant name goes to bottom navigation selection, dialog buttons and the
			// book, layout and plan tab colors.
			setColor(cs, "BottomNavigationSelectedItemIconColor", "Normal", prime1);
			setColor(cs, "BottomNavigationSelectedItemTextColor", "Normal", prime1);
			
			setColor(cs, "DialogButtonColor", "Normal", prime1);
			setColor(cs, "BookTabsIconColor", "Normal", prime1);
			setColor(cs, "BookTabsTextColor", "Normal", prime1);
			setColor(cs, "BookTabsIndicatorColor", "Normal", prime1);
			setColor(cs, "LayoutTabsIndicatorColor", "Normal", prime1);
			setColor(cs, "PlanTabsIconColor", "Normal", prime1);
			setColor(cs, "PlanTabsTextColor", "Normal", prime1);
			setColor(cs, "PlanTabsIndicatorColor", "Normal", prime1);
			
			// White and Amber point the slider at ControlColor too, while the other categories get
			// the family's 300 shade.
			setColor(cs, "SliderProgressColor", "Normal", whiteAmber ? "ControlColor" : mediumlight);
			// light, which may be the swapped Grey 350, fills chapter and book buttons and,
			// further down, selected rows, plan buttons, quiz answers and assistant buttons.
			setColor(cs, "ChapterButtonColor", "Normal", light);
			setColor(cs, "BookButtonDefaultColor", "Normal", light);
			setColor(cs, "ChapterButtonIntroColor", "Normal", paler);
			setColor(cs, "ResourceBackgroundColor", "Normal", paler); 
			// Resource buttons use the family's 800 and 700 shades, which the gray swap never
			// touches.
			setColor(cs, "ResourceButtonBackgroundColor", "Normal", primary);
			setColor(cs, "ResourceButtonHoverColor", "Normal", mediumdark);
			// ButtonSelectedColor gets semilight, which is Grey 400 for Black, White and Amber.
			setColor(cs, "ButtonSelectedColor", "Normal", semilight);
			// Shares title with PrimaryColor, so the progress bar matches the primary color.
			setColor(cs, "DownloadProgressBarColor", "Normal", title);
			setColor(cs, "LayoutItemSelectedBackgroundColor", "Normal", light);
			setColor(cs, "SearchResultSelectedBackgroundColor", "Normal", light);
			setColor(cs, "PlanButtonColor", "Normal", light);
			
			setColor(cs, "QuizAnswerBackgroundColor", "Normal", light);
			// The highlighted quiz answer uses mediumlight, one step darker than the light used
			// for plain answers.
			setColor(cs, "QuizAnswerHighlightBackgroundColor", "Normal", mediumlight);
			
			// paler, which may be Grey 320, is also used for the intro button, resource background
			// and assistant question color.
			setColor(cs, "BlockBackgroundColor1", "Normal", paler);
			setColor(cs, "AssistantButtonColor", "Normal", light);
			setColor(cs, "AssistantChatQuestionColor", "Normal", paler);
		}
	}
	
	/** Copies the table rows whose tag matches the target into the color scheme. */
	private static void applyColorRows(ThemeTarget ps, ColorScheme cs, String[][] table) {
		// Rows are visited in table order; a row is taken when the target enables S and the tag
		// contains S, or when the target enables R and the tag contains R. For example, an "S-"
		// row such as VerseNumberColor is skipped for a target that enables only R.
		for (String[] r : table) {
			String tag = r[0];
			if ((ps.appliesTagS() && tag.contains("S")) || 
				(ps.appliesTagR() && tag.contains("R"))) {
				
				String constant = r[1];
				// Reuses an existing setting of that name and adds one only when none is found, so
				// a second run writes into the same setting instead of adding another.
				ColorSetting cp = cs.getColor(constant);
				if (cp == null) 
					cp = cs.addColor(constant);
				
				// Each color item gets one value keyed by its name, and the name also chooses the
				// column: item "Dark" on the PrimaryColor row gives column 4, "#181818", while a
				// name with no column of its own gets column 2, the Normal value.
				ArrayList<ColorItem> pali = ps.getColorItems();
				for (ColorItem pai : pali) {
					cp.setValue(pai.getName(), pickColor(r, pai.getName()));
				}
				
				// The built-in flag is set on every matching row, including settings that already
				// existed before this call.
				cp.setBuiltIn(true);
			}
		}
	}
	
	/** Sets the default preferences and adds the Sage, Rose and Charcoal themes. */
	private static void addDefaultThemes(ThemeTarget ps) {
		
		// Preferences are set before any of the three themes is added.
		setDefaultPreferences(ps);
		
		// Each theme name here also has its own column in the colors table, columns 5 to 7.
		addTheme(ps, "Sage");
		addTheme(ps, "Rose");
		addTheme(ps, "Charcoal");
	}
	
	/** Pick the color to use based on the theme name. */
	private static String pickColor(String[] r, String theme) {
		// Returns the cell as written in the table, so the result may be a hex code, a color word
		// such as "blue" or another constant's name.
		return r[themeIndex(theme)];
	}
	
	/** Get the column index of the theme name in the colors table. */
	private static int themeIndex(String theme) {
		// A switch on a null String throws NullPointerException, so null is mapped to Normal
		// first.
		if (theme == null) theme = "Normal";
		// Starting at 2 also covers any name not listed in the switch, so unknown theme names read
		// the Normal column.
		int i = 2;
		switch (theme) {
			case "Normal": i = 2; break;
			case "Sepia": i = 3; break;
			case "Dark": i = 4; break;
			case "Sage": i = 5; break;
			case "Rose": i = 6; break;
			case "Charcoal": i = 7; break;
		}
		return i;
	}
	
	/**
	 * Generate the color shade based on the color alias and the item.  
	 */
	public static String paletteColor(String category, String alias, int index) {
		String color = null;
		
		// Java's remainder keeps the sign of the index, so the index must be non-negative: 13
		// gives row 3, but -3 gives -3 and the array access fails.
		int row = (index % 10);
		if (isDark(alias)) {
			// Within the dark branch, only Charcoal reads its own list instead of shadeTable.
			if (alias.equals("Charcoal"))
				return charcoalShade(row);
			
			final int LAST = 2;
			// Column 2 of shadeTable holds the dark color; for example, index 3 or 13 gives row 3
			// and "#181818".
			color = shadeTable[row][LAST];
			
		} else {
			// Grey is the fallback family. The alias is checked before the category, so Sepia,
			// Sage and Rose win over any category, and alias and category must both be non-null
			// for these equals calls. White and Black categories hit the empty branch and keep
			// Grey, while any other category asks getColorFamily, whose result may be empty.
			String name = "Grey";
			if (alias.equals("Sepia")) name = "Brown";
			else if (alias.equals("Sage")) name = "Light Green";
			else if (alias.equals("Rose")) name = "Pink";
			else if (category.equals("White") || category.equals("Black"));
			else name = getColorFamily(category);
			
			if (StringUtils.isNotEmpty(name)) {
				final int MID = 1;
				// Column 1 of shadeTable is the percent passed with the family: index 4 with alias
				// Sepia gives row 4, percent 100, so Brown is shaded at 100.
				int percent = StringUtils.toInt(shadeTable[row][MID]);
				color = ColorUtils2.getShadedColor(name, percent);
			} else {
				// Not defined
				color = null;
			}
			
			// An empty or null result from either path falls back to a fixed color; the dark
			// branch needs no fallback, since every shadeTable row has a dark entry and Charcoal
			// returns early.
			if (StringUtils.isEmpty(color))
				color = "#dddded"; // default to light blue gray
		}
		
		// Either the dark shade or the shaded family color, never null, because both branches end
		// with a value.
		return color;
	}

	private static String charcoalShade(int row) {
		// Ten grays in row order, with the array built on each call; row must be 0 to 9, which
		// index % 10 gives for a non-negative index, so row 3 returns "#606060".
		return new String[] {
			"#454545", "#5A5A5A", "#505050", "#606060", "#4C4C4C",
			"#555555", "#626262", "#4A4A4A", "#5C5C5C", "#525252"
		}[row];
	}
}
