/*
 * Runs a picker inside one list view: the user chooses a LandaTro language, then one of its
 * Bibles, which is then downloaded into the library. On creation it starts two language requests
 * at once. One is filtered by the device country and feeds the suggested tab; the other is
 * unfiltered and feeds the all tab. Each result is cached in its own list with its own loaded
 * flag. refreshList copies the current tab's cache into allItems, and applyFilter narrows allItems
 * into visibleItems, the list every adapter here renders. Tapping a language switches mode to
 * BIBLES and loads that language's Bibles; tapping a Bible downloads it and passes the book found
 * by lookupBook to the host activity's listener.
 */
package app.landatro;

import app.main.IdRes;
import app.main.LayoutIds;
import app.main.MainActivity;
import app.main.ReaderApp;
import app.reader.BaseEditorFragment;

import landatro.BibleService;
import landatro.ResultCallback;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.util.StringUtils;

import org.renvaren.app.lib.scripture.landatro.response.BibleItem;
import org.renvaren.app.lib.scripture.landatro.response.LanguageItem;

public class LandaTroPickerFragment extends BaseEditorFragment {
	/**
	 * Set only when the fragment is attached to an Activity; null otherwise, so the add-Bible
	 * callback checks it before use.
	 */
	private ReaderCallbacks.BibleListener listener;
	private ListAdapter adapter;
	/**
	 * allItems holds the unfiltered rows of the current mode and tab; visibleItems is the filtered
	 * subset the adapter shows and click positions index into.
	 */
	private final List<ListEntry> allItems = new ArrayList<>();
	private final List<ListEntry> visibleItems = new ArrayList<>();
	/**
	 * Per-tab caches of language rows, kept so switching tabs only re-copies them instead of
	 * reloading.
	 */
	private final List<ListEntry> suggestedLanguages = new ArrayList<>();
	private final List<ListEntry> allLanguages = new ArrayList<>();
	
	private Mode mode = Mode.LANGUAGES;
	private Tab tab = Tab.SUGGESTED;
	
	private EditText searchField;
	private ListView listView;
	private TextView emptyView;
	private TextView titleView;
	private TabLayout tabLayout;
	
	private BibleService apiClient;
	/**
	 * Set to true on success or error, so a failed load still stops the spinner instead of leaving
	 * it running.
	 */
	private boolean suggestedLoaded;
	private boolean allLoaded;
	/**
	 * -1 means the title had no margin params to read; initialTopMarginOrZero then falls back to
	 * 0.
	 */
	private int initialTopMargin = -1;
	
	public static LandaTroPickerFragment newInstance() {
		var apiClient = new LandaTroPickerFragment();
		return apiClient;
	}
	
	@Override
	public int getFragmentId() {
		return 52;
	}
	
	/**
	 * Requires an Activity host to implement BibleListener; a host that does not fails here with a
	 * ClassCastException rather than later on a click.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		if (context instanceof Activity) {
			var activity = (Activity)context;
			try {
				listener = (ReaderCallbacks.BibleListener)activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity + " must implement OnLayoutListener");
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		var rv = inflater.inflate(LayoutIds.landatroPicker, container, false);
		setupRootView(rv);
		titleView = (TextView)rv.findViewById(IdRes.landatroTitle);
		searchField = (EditText)rv.findViewById(IdRes.landatroSearch);
		listView = (ListView)rv.findViewById(IdRes.landatroList);
		emptyView = (TextView)rv.findViewById(IdRes.landatroEmpty);
		tabLayout = (TabLayout)rv.findViewById(IdRes.landatroTabs);
		// Read before any setTitleLayout call changes it, so language mode can restore the
		// layout's own top margin after the centered add-Bible layout.
		var titleParams = titleView.getLayoutParams();
		if (titleParams instanceof ViewGroup.MarginLayoutParams) {
			initialTopMargin = ((ViewGroup.MarginLayoutParams)titleParams).topMargin;
		}
		setupListView(listView);
		applySearchColors();
		setupTabs();
		
		var buttonColor = getStyleColor("div.layout-item-selected", "background-color", Color.LTGRAY);
		var textColor = getStyleColor("div.layout-language-name", "color", Color.BLACK);
		// The adapter must exist before initLanguages, because the refresh and filter paths call
		// notifyDataSetChanged on it.
		adapter = new ListAdapter(requireContext(), visibleItems, buttonColor, 0, textColor);
		listView.setAdapter(adapter);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			onItemClick(position);
		});
		// Filters on every keystroke; only onTextChanged acts, the other two callbacks are
		// required by the interface.
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				applyFilter();
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		initLanguages();
		return rv;
	}
	
	/**
	 * Hides the progress indicator so a load still running when the view goes away does not leave
	 * it showing.
	 */
	@Override
	public void onDestroyView() {
		hideProgress();
		super.onDestroyView();
	}

	private void initLanguages() {
		// Without a configured key nothing is requested, and the list is reset to an empty
		// language list.
		if (!getLibrary().getTabState().isEnabled()) {
			showMessage("LandaTro", "No LandaTro app key has been configured.");
			applyLanguages(Collections.emptyList());
			return;
		}
		
		// Resets both caches and flags, so responses from an earlier visit cannot count as loaded
		// for this one.
		setLoading(true);
		mode = Mode.LANGUAGES;
		tab = Tab.SUGGESTED;
		suggestedLanguages.clear();
		allLanguages.clear();
		suggestedLoaded = false;
		allLoaded = false;
		titleView.setText("");
		setTitleLayout(Gravity.START, initialTopMarginOrZero());
		titleView.setVisibility(View.GONE);
		setSearchVisible(true);
		searchField.setHint(getLocalizedString("LandaTro_Languages_Search"));
		setTabsVisible(true);
		selectTab(Tab.SUGGESTED);
		updateTitle();
		// Both requests run in parallel; whichever tab is showing stays on the spinner until its
		// own flag turns true.
		loadSuggestedLanguages();
		loadAllLanguages();
	}

	/**
	 * Clears the cache of the current tab and refills it from the given list, then refreshes the
	 * view.
	 */
	private void applyLanguages(List<LanguageItem> languages) {
		updateAdapter(false);
		fillLanguageItems(tab == Tab.SUGGESTED ? suggestedLanguages : allLanguages, languages);
		refreshList();
	}

	/**
	 * Used by the Bible-list and download callbacks; it posts to the UI thread because the views
	 * may only change there.
	 */
	private void showStatusError(String message) {
		var activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> {
				setLoading(false);
				showMessage("LandaTro", message);
			});
		}
	}

	private void loadSuggestedLanguages() {
		var deviceCountry = deviceCountry();
		// A default locale with no country, for example a plain "en" locale, yields "", so the
		// suggested tab is marked loaded with no rows and no request is made.
		if (StringUtils.isEmpty(deviceCountry)) {
			suggestedLoaded = true;
			fillLanguageItems(suggestedLanguages, Collections.emptyList());
			refreshList();
			return;
		}
		
		// Each language load gets its own client, so each callback reads getLanguages from the
		// instance that ran its own request.
		var client = createClient();
		client.loadLanguages(deviceCountry, true, new ResultCallback() {
			@Override
			public void onFailure(String errorMessage) {
				handleLoadError(errorMessage, Tab.SUGGESTED);
			}

			@Override
			public void onResponseError(String errorMessage) {
				handleLoadError(errorMessage, Tab.SUGGESTED);
			}

			@Override
			public void onResponseSuccess(String responseBody) {
				var activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(() -> {
						suggestedLoaded = true;
						fillLanguageItems(suggestedLanguages, client.getLanguages());
						refreshList();
					});
				}
			}
		});
	}

	private void loadAllLanguages() {
		var client = createClient();
		// A null country asks for languages of every country.
		client.loadLanguages(null, true, new ResultCallback() {
			@Override
			public void onFailure(String errorMessage) {
				handleLoadError(errorMessage, Tab.ALL);
			}

			@Override
			public void onResponseError(String errorMessage) {
				handleLoadError(errorMessage, Tab.ALL);
			}

			@Override
			public void onResponseSuccess(String responseBody) {
				var activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(() -> {
						allLoaded = true;
						fillLanguageItems(allLanguages, client.getLanguages());
						refreshList();
					});
				}
			}
		});
	}

	/**
	 * Language rows show the localized name first and the English name second; ListEntry blanks
	 * the second when both match.
	 */
	private void fillLanguageItems(List<ListEntry> target, List<LanguageItem> languages) {
		target.clear();
		if (languages != null) {
			for (var languageItem: languages) {
				target.add(new ListEntry(languageItem.getLocalizedLanguageName(), languageItem.getEnglishLanguageName(), languageItem));
			}
		}
	}

	/**
	 * Only acts in language mode, so a late language response cannot overwrite a Bible list on
	 * screen. Note that it rebuilds the adapter on each call.
	 */
	private void refreshList() {
		if (mode == Mode.LANGUAGES) {
			allItems.clear();
			updateAdapter(false);
			boolean loaded;
			if (tab == Tab.SUGGESTED) {
				allItems.addAll(suggestedLanguages);
				loaded = suggestedLoaded;
			} else {
				allItems.addAll(allLanguages);
				loaded = allLoaded;
			}
			// An unloaded tab keeps the spinner and hides the list; a loaded one, even with no
			// rows, shows the filtered list.
			if (loaded) {
				setLoading(false);
				applyFilter();
			} else {
				setLoading(true);
			}
		}
	}

	/**
	 * Clears the failed tab's cache and marks it loaded, so that tab shows an empty list rather
	 * than spinning forever.
	 */
	private void handleLoadError(String errorMessage, Tab loadedTab) {
		var activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> {
				if (loadedTab == Tab.SUGGESTED) {
					suggestedLoaded = true;
					suggestedLanguages.clear();
				} else {
					allLoaded = true;
					allLanguages.clear();
				}
				refreshList();
				// The message shows only if the failed tab is on screen in language mode; a
				// background failure of the other tab stays silent until the user opens it.
				if (mode == Mode.LANGUAGES && tab == loadedTab && StringUtils.hasText(errorMessage)) {
					showMessage("LandaTro", errorMessage);
				}
			});
		}
	}

	/**
	 * Switches the view into Bible mode before the request, so the hint, title and row layout
	 * already match while loading.
	 */
	private void selectLanguage(LanguageItem languageItem) {
		if (languageItem == null)
			return;
		
		setLoading(true);
		mode = Mode.BIBLES;
		titleView.setText(languageItem.getLocalizedLanguageName());
		setTitleLayout(Gravity.START, initialTopMarginOrZero());
		titleView.setVisibility(View.VISIBLE);
		setSearchVisible(true);
		searchField.setHint(getLocalizedString("LandaTro_Bibles_Search"));
		searchField.setText("");
		// The language rows go, so a Bible list that fails leaves no language row to tap as a Bible.
		allItems.clear();
		// Clears the visible rows too, so click positions cannot point at language rows while mode
		// is BIBLES.
		visibleItems.clear();
		setTabsVisible(false);
		updateAdapter(true);
		updateTitle();
		// Bible loads share one cached client, and the success callback reads getBibles from that
		// same instance.
		var client = getOrCreateClient();
		client.loadBibles(languageItem.getId(), false, new ResultCallback() {
			@Override
			public void onFailure(String errorMessage) {
				showStatusError(errorMessage);
			}

			@Override
			public void onResponseError(String errorMessage) {
				showStatusError(errorMessage);
			}

			@Override
			public void onResponseSuccess(String responseBody) {
				var activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(() -> setBibleItems(getOrCreateClient().getBibles()));
				}
			}
		});
	}

	/**
	 * Rows are sorted by full label, ignoring case. For example, labels "kjv King James" and "ASV
	 * American Standard" order as ASV, then kjv.
	 */
	private void setBibleItems(List<BibleItem> bibles) {
		allItems.clear();
		updateAdapter(true);
		if (bibles != null) {
			// Sorts a copy, so the list returned by the client is left in its order.
			List<BibleItem> itemsList = new ArrayList<>(bibles);
			itemsList.sort(Comparator.comparing(this::bibleLabel, String.CASE_INSENSITIVE_ORDER));
			for (var bibleItem: itemsList) {
				allItems.add(new ListEntry(bibleName(bibleItem), bibleTitle(bibleItem), bibleItem));
			}
		}
		setLoading(false);
		applyFilter();
	}

	/**
	 * A row matches when the normalized query is a substring of the normalized "primary secondary"
	 * text. An empty query matches every row.
	 */
	private void applyFilter() {
		var queryText = searchField != null ? normalizeText(searchField.getText().toString()) : "";
		visibleItems.clear();
		for (var item: allItems) {
			var searchable = item.getPrimary() + " " + item.getSecondary();
			var normalizedSearchable = normalizeText(searchable);
			if (StringUtils.isEmpty(queryText) || normalizedSearchable.contains(queryText)) {
				visibleItems.add(item);
			}
		}
		// If the suggested tab finds nothing but the all list does, selecting the all tab triggers
		// the tab listener. That sets tab to ALL and calls refreshList, which runs this filter
		// again over the full list and notifies the adapter, so returning here skips a stale
		// notify.
		if (hasMatchInAll(queryText)) {
			selectTab(Tab.ALL);
			return;
		}
		adapter.notifyDataSetChanged();
		if (mode == Mode.BIBLES)
			emptyView.setText(visibleItems.isEmpty() ? getLocalizedString("LandaTro_Bibles_Not_Found") : "");
		else
			emptyView.setText(visibleItems.isEmpty() ? getLocalizedString("LandaTro_Languages_Not_Found") : "");
	}

	// True when the suggested tab shows no match for the query but the full language list has one
	private boolean hasMatchInAll(String queryText) {
		// Requires language mode, the suggested tab, a non-empty query, no visible match and a
		// loaded all list; otherwise there is nothing to switch to.
		if (mode != Mode.LANGUAGES || tab != Tab.SUGGESTED || !StringUtils.hasText(queryText) || !visibleItems.isEmpty() || !allLoaded)
			return false;
		return containsText(allLanguages, queryText);
	}

	/**
	 * Unlike applyFilter, an empty query counts as a match for the first row, since every string
	 * contains "".
	 */
	private boolean containsText(List<ListEntry> items, String queryText) {
		if (items == null)
			return false;
		
		for (var item: items) {
			var searchable = item.getPrimary() + " " + item.getSecondary();
			if (normalizeText(searchable).contains(queryText))
				return true;
		}
		return false;
	}

	// Lower-cases the text and strips diacritics so searches ignore accents
	private String normalizeText(String text) {
		if (text == null)
			text = "";
		text = text.trim().toLowerCase(Locale.ROOT);
		// Worked example: "  Español " is trimmed and lower-cased to "español", NFD splits ñ into
		// n plus a combining tilde, and removing marks gives "espanol".
		var normalized = Normalizer.normalize(text, Normalizer.Form.NFD);
		return normalized.replaceAll("\\p{M}+", "");
	}

	/**
	 * Hides the search field and shows a centered, two-line "adding" title with a 50 dp top margin
	 * while the download runs.
	 */
	private void addBible(BibleItem bibleItem) {
		if (bibleItem == null)
			return;
		
		setLoading(true);
		var message = getLocalizedString("LandaTro_Adding_Bible") + "\n" + bibleLabel(bibleItem);
		titleView.setText(message);
		setTitleLayout(Gravity.CENTER_HORIZONTAL, dpToPx(50));
		titleView.setVisibility(View.VISIBLE);
		setSearchVisible(false);
		getDownloader().downloadBible(bibleItem.getId(), new ResultCallback() {
			@Override
			public void onFailure(String errorMessage) {
				showStatusError(errorMessage);
			}

			@Override
			public void onResponseError(String errorMessage) {
				showStatusError(errorMessage);
			}

			@Override
			public void onResponseSuccess(String responseBody) {
				var activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(() -> {
						// The success body is passed to lookupBook; the listener is told only when
						// that lookup returns a book.
						var bible = getLibrary().lookupBook(responseBody);
						if (listener != null && bible != null)
							listener.onBibleAdded(bible);
					});
				}
			}
		});
	}

	/**
	 * Returns the country of the JVM default locale, which may be an empty string.
	 */
	private String deviceCountry() {
		return Locale.getDefault().getCountry();
	}

	/**
	 * Prefers the abbreviation, then the localized abbreviation, then the title, so a Bible
	 * without any abbreviation shows its title as its name.
	 */
	private String bibleName(BibleItem bibleItem) {
		if (bibleItem == null)
			return "";
		
		if (bibleItem.hasAbbreviation())
			return bibleItem.getAbbreviation();
		if (StringUtils.hasText(bibleItem.getLocalizedAbbreviation()))
			return bibleItem.getLocalizedAbbreviation();
		return bibleTitle(bibleItem);
	}

	/**
	 * Falls back to the plain title when the localized one is empty.
	 */
	private String bibleTitle(BibleItem bibleItem) {
		if (bibleItem == null)
			return "";
		
		if (StringUtils.hasText(bibleItem.getLocalizedTitle()))
			return bibleItem.getLocalizedTitle();
		return bibleItem.getTitle();
	}

	/**
	 * Worked example: name "KJV" with title "King James Version" gives "KJV King James Version";
	 * with an empty title the result is just "KJV".
	 */
	private String bibleLabel(BibleItem bibleItem) {
		if (bibleItem == null)
			return "";
		
		var name = bibleName(bibleItem);
		var title = bibleTitle(bibleItem);
		if (StringUtils.hasText(title))
			return name + " " + title;
		return name;
	}

	/**
	 * The item is cast by the current mode, which relies on allItems and visibleItems always being
	 * rebuilt when the mode changes.
	 */
	private void onItemClick(int position) {
		if (position < 0 || position >= visibleItems.size())
			return;
		
		var entry = visibleItems.get(position);
		if (mode == Mode.LANGUAGES)
			selectLanguage((LanguageItem)entry.getItem());
		else
			addBible((BibleItem)entry.getItem());
	}

	/**
	 * While loading, the list is hidden and the empty text cleared, so a "not found" message
	 * cannot show under the spinner.
	 */
	private void setLoading(boolean loading) {
		if (loading)
			showProgress();
		else
			hideProgress();
		
		if (listView != null) {
			listView.setVisibility(loading ? View.GONE : View.VISIBLE);
		}
		if (loading && emptyView != null) {
			emptyView.setText("");
		}
	}

	/**
	 * Sets the toolbar title only when the host is MainActivity; other hosts keep their own title.
	 */
	private void updateTitle() {
		var activity = getActivity();
		if (activity instanceof MainActivity) {
			var titleId = mode == Mode.BIBLES ? "LandaTro_Bibles_Title" : "LandaTro_Languages_Title";
			var title = getLocalizedString(titleId);
			((MainActivity)activity).setToolbarTitle(title);
		}
	}

	private void selectTab(Tab selectedTab) {
		if (tabLayout != null) {
			// Index 0 is suggested and 1 is all, matching the order in which setupTabs adds them.
			var index = selectedTab == Tab.SUGGESTED ? 0 : 1;
			var tab = tabLayout.getTabAt(index);
			if (tab != null)
				tab.select();
		}
	}

	/** Adds a Bible of the platform to the library (and keeps its files). */
	private LandaTroCache getDownloader() {
		return ((ReaderApp) getApp()).getContentManager().getLandaTroCache();
	}

	/**
	 * The app key is set again on every call, so a key changed in settings applies to the next
	 * Bible request.
	 */
	private BibleService getOrCreateClient() {
		if (apiClient == null) {
			apiClient = new BibleService();
		}
		apiClient.setAppKey(getLibrary().getTabState().getApiKey());
		return apiClient;
	}
	
	/**
	 * Returns a fresh client on each call, used by the two parallel language loads so their
	 * results stay apart.
	 */
	private BibleService createClient() {
		var client = new BibleService();
		client.setAppKey(getLibrary().getTabState().getApiKey());
		return client;
	}

	/**
	 * viewType 1 picks the Bible row layout and 0 the language row layout; the new adapter still
	 * renders the shared visibleItems list.
	 */
	private void updateAdapter(boolean bibles) {
		var buttonColor = getStyleColor("div.layout-item-selected", "background-color", Color.LTGRAY);
		var textColor = getStyleColor(bibles ? "div.layout-bible-name" : "div.layout-language-name", "color", Color.BLACK);
		adapter = new ListAdapter(requireContext(), visibleItems, buttonColor, bibles ? 1 : 0, textColor);
		listView.setAdapter(adapter);
	}

	private void applySearchColors() {
		if (searchField == null)
			return;

		var textColor = getStyleColor("ui.layout-search-text", "color", searchField.getCurrentTextColor());
		var hintColor = getStyleColor("ui.layout-search-hint", "color", searchField.getCurrentHintTextColor());
		// The underline falls back to the hint color when the style defines no line color.
		var lineColor = getStyleColor("ui.layout-search-line", "color", hintColor);
		searchField.setTextColor(textColor);
		searchField.setHintTextColor(hintColor);
		searchField.setBackgroundTintList(ColorStateList.valueOf(lineColor));
	}

	private void setupTabs() {
		if (tabLayout == null)
			return;

		// Removes any existing tabs first, so the index mapping in selectTab and onTabSelected
		// stays 0 and 1.
		tabLayout.removeAllTabs();
		tabLayout.addTab(tabLayout.newTab().setText(boldText(getLocalizedString("LandaTro_Languages_Suggested"))));
		tabLayout.addTab(tabLayout.newTab().setText(boldText(getLocalizedString("LandaTro_Languages_All"))));
		applyTabColors();
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tabItem) {
				// Every tab change goes through refreshList, which also lets selectTab from
				// applyFilter re-filter the all list.
				tab = (tabItem.getPosition() == 0) ? Tab.SUGGESTED : Tab.ALL;
				refreshList();
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tabItem) {}
			@Override
			public void onTabReselected(TabLayout.Tab tabItem) {}
		});
	}

	/**
	 * Bolds the whole string; an empty string gives a span of length 0.
	 */
	private CharSequence boldText(String text) {
		var spannable = new android.text.SpannableString(text);
		spannable.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), 0, text.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	private void applyTabColors() {
		if (tabLayout == null)
			return;

		var background = getStyleColor("ui.layouts.tabs", "background-color", Color.WHITE);
		var accent = getStyleColor("ui.layouts.tabs", "color", Color.BLACK);
		tabLayout.setBackgroundColor(background);
		tabLayout.setSelectedTabIndicatorColor(accent);
		// Unselected tab text uses the accent at 60% of its alpha. For example, an opaque accent
		// with alpha 255 becomes round(255 × 0.6) = 153.
		tabLayout.setTabTextColors(withAlpha(accent, 0.6f), accent);
	}

	/**
	 * Keeps the RGB channels and scales only alpha, rounding to the nearest integer.
	 */
	private int withAlpha(int color, float alpha) {
		var a = Math.round(Color.alpha(color) * alpha);
		var r = Color.red(color);
		var g = Color.green(color);
		var b = Color.blue(color);
		return Color.argb(a, r, g, b);
	}

	/**
	 * The margin is written back only when the title uses margin params; gravity is applied in
	 * every case.
	 */
	private void setTitleLayout(int gravity, int topMargin) {
		titleView.setGravity(gravity);
		var titleParams = titleView.getLayoutParams();
		if (titleParams instanceof ViewGroup.MarginLayoutParams) {
			var params = (ViewGroup.MarginLayoutParams)titleParams;
			params.topMargin = topMargin;
			titleView.setLayoutParams(params);
		}
	}

	private int initialTopMarginOrZero() {
		return initialTopMargin >= 0 ? initialTopMargin : 0;
	}

	private void setSearchVisible(boolean visible) {
		if (searchField != null) {
			searchField.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private void setTabsVisible(boolean visible) {
		if (tabLayout != null) {
			tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A row pairs two display strings with its source item, a LanguageItem or a BibleItem
	 * depending on the mode it was built for.
	 */
	private static final class ListEntry {
		private final String primary;
		private final String secondary;
		private final Object item;

		ListEntry(String primary, String secondary, Object item) {
			this.primary = primary;
			// A secondary text equal to the primary one is not shown twice
			if (secondary != null && secondary.equalsIgnoreCase(primary)) {
				this.secondary = "";
			} else {
				this.secondary = secondary;
			}
			this.item = item;
		}

		String getPrimary() {
			return primary;
		}

		String getSecondary() {
			return secondary;
		}

		Object getItem() {
			return item;
		}
	}

	private enum Mode {
		LANGUAGES,
		BIBLES
	}

	/**
	 * Names the two language tabs; their order matches the tab indices 0 and 1.
	 */
	enum Tab {
		SUGGESTED,
		ALL
	}

	/**
	 * The row type is fixed per adapter, which is why a new adapter is built whenever the mode
	 * changes; a recycled view always has this adapter's layout.
	 */
	private static final class ListAdapter extends BaseAdapter {
		private final List<ListEntry> items;
		private final int buttonColor;
		private final int viewType;
		private final int textColor;
		private final LayoutInflater inflater;

		ListAdapter(Context context, List<ListEntry> items, int buttonColor, int viewType, int textColor) {
			inflater = LayoutInflater.from(context);
			this.items = items;
			this.buttonColor = buttonColor;
			this.viewType = viewType;
			this.textColor = textColor;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Finds the row's text views on each call, without caching them, and writes the text,
		 * colors and visibility anew each time.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				int layoutId = viewType == 1 ? LayoutIds.landatroBibleItem : LayoutIds.landatroLanguageItem;
				convertView = inflater.inflate(layoutId, parent, false);
			}
			var entry = items.get(position);
			if (viewType == 1) {
				var bibleName = (TextView)convertView.findViewById(IdRes.bibleName);
				var bibleDescription = (TextView)convertView.findViewById(IdRes.bibleDescription);
				bibleName.setText(entry.getPrimary());
				bibleName.setTextColor(textColor);
				bibleDescription.setText(entry.getSecondary());
				bibleDescription.setTextColor(textColor);
				bibleDescription.setVisibility(StringUtils.hasText(entry.getSecondary()) ? View.VISIBLE : View.GONE);
				// A Bible name is bold only when a description sits under it; a row showing only
				// its name is plain.
				bibleName.setTypeface(null, StringUtils.hasText(entry.getSecondary()) ? Typeface.BOLD : Typeface.NORMAL);
			} else {
				var language = (TextView)convertView.findViewById(IdRes.languageName);
				var country = (TextView)convertView.findViewById(IdRes.languageDescription);
				language.setText(entry.getPrimary());
				language.setTextColor(textColor);
				country.setText(entry.getSecondary());
				country.setTextColor(textColor);
				country.setVisibility(StringUtils.hasText(entry.getSecondary()) ? View.VISIBLE : View.GONE);
			}
			// A new selector is built per row, so pressed or focused rows show the style color and
			// idle rows stay transparent.
			convertView.setBackground(createSelector());
			return convertView;
		}

		/**
		 * The empty state set must come last, since a StateListDrawable uses the first state that
		 * matches.
		 */
		private StateListDrawable createSelector() {
			var drawable = new StateListDrawable();
			drawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(buttonColor));
			drawable.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(buttonColor));
			drawable.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
			return drawable;
		}

	}
}
