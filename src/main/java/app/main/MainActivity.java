package app.main;

import app.util.ColorUtils;
import app.util.FileUtils;
import app.annotation.Annotation;
import app.audio.AudioController;
import app.audio.AudioHost;
import app.audio.AudioSession;
import app.audio.PopupHelper;
import app.audiobook.ui.BaseDialogFragment;
import app.audiobook.ui.DialogListener;
import app.audiobook.ui.ProgressDialog;
import app.audiobook.ui.ProgressDialogSpec;
import app.adapters.AudioMenu;
import app.common.DialogButton;
import app.model2.Catalog;
import app.common.ItemField;
import app.common.SearchState;
import app.common.TextSelection;
import app.theme.ReaderSettings;
import app.config.FontChoice;
import app.config.FontSelection;
import app.theme.ReaderState;
import app.verse.ContentLink;
import app.verse.VerseList;
import app.contents.ContentsNavigation;
import app.contents.ContentsStartMode;
import app.contents.LinkTargetType;
import app.deeplink.DeepLinkConfig;
import app.deeplink.DeepLinkPrefix;
import app.publication.StyleContext;
import app.download.DownloadQueue;
import app.history.HistoryLink;
import app.html.HtmlBuilder;
import app.booklist.DataSource;
import app.html.TitleFormatter;
import app.items.RadioStation;
import app.items.ReferenceRange;
import app.landatro.LandaTroPickerFragment;
import app.landatro.BookCollectionFragment;
import app.landatro.LayoutDialogFragment;
import app.landatro.LayoutChooserDialog;
import app.lib.NotificationPermissionRequest;
import app.links.LinkHandler;
import app.lookup.LookupRequest;
import app.menu.MenuItemDef;
import app.menu.MenuItemType;
import app.publication.Publication;
import app.publication.Bible;
import app.model.BookIds;
import app.publication.Chapter;
import app.model.ChapterItem;
import app.publication.ContentNode;
import app.model.GlossaryEntry;
import app.publication.ScriptureReader;
import app.publication.TextNode;
import app.publication.Reference;
import app.model.SearchResult;
import app.notify.NotificationPermissions;
import app.menu.ShareMenu;
import app.panel.BottomPanel;
import app.panel.ResourceOption;
import app.panel.TextAppearanceOptions;
import app.pages.ShareMenuHost;
import app.planui.PlanFragment;
import app.planui.PlanReminderTimeDialog;
import app.planui.PlanSetupFragment;
import app.planui.PlanStartDateDialog;
import app.plans.PlansFragment;
import app.planmodel.Plan;
import app.plans.PlanProgress;
import app.planmodel.PlanItem;
import app.planmodel.PlanState;
import app.popup.FootnotePopup;
import app.audio.PlaybackState;
import app.reader.AboutFragment;
import app.reader.AppFragment;
import app.reader.BaseViewerFragment;
import app.reader.BookGridFragment;
import app.reader.AudioPlayerFragment;
import app.reader.AssistantFragment;
import app.reader.ContentsFragment;
import app.reader.ImageCropFragment;
import app.reader.DownloadFragment;
import app.reader.HistoryFragment;
import app.reader.InfoFragment;
import app.reader.PickerFragment;
import app.reader.RadioPlayerFragment;
import app.reader.SearchFragment;
import app.reader.SettingsFragment;
import app.reader.BookTabsFragment;
import app.reader.TextOnImageFragment;
import app.reader.WebCheckboxFragment;
import app.search.SearchMatch;
import app.search.TextRange;
import app.settings.SettingItem;
import app.css.CssStyle;
import app.ui.AccessCallback;
import app.ui.ActivityHost;
import app.ui.CompletionCallback;
import app.ui.NavigationHost;
import app.ui.SelectorListener;
import app.ui.SelectorView;
import app.controller.SettingsController;
import app.util.HistoryItem;
import app.util.StringUtils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.renvaren.app.lib.common.ai.AIManager;

/**
 * Declared abstract, so a subclass is what gets launched. Each listener interface it implements
 * ends in a method here, and most of those methods only find the target fragment (getBookViewer,
 * getContentsFragment, findLayoutFragment and the like) and call it, doing nothing when that
 * fragment is not on show. Screen types are shared with BaseActivity through setScreenType and
 * getScreenType, and many methods branch on them: 50 the reader, 51 contents, 53 songs, 2 search,
 * 52 layout, 70 history, 71 downloads, 80 to 82 plans, 90 radio.
 */
public abstract class MainActivity extends BaseActivity implements AppFragment.Host, NavigationHost,
        ViewPager.OnPageChangeListener, BookGridFragment.Listener, HistoryFragment.Listener, AudioHost,
        BaseDialogFragment.Listener, ContentsFragment.ContentsListener, DownloadFragment.DownloadManagerListener, PickerFragment.Listener,
        BaseViewerFragment.NavigationListener, LinkHandler, LayoutDialogFragment.Listener, app.landatro.ReaderCallbacks.BibleListener,
        NavigationView.OnNavigationItemSelectedListener, AppFragment.MenuHost, ActivityHost, ShareMenuHost.OnSelectListener,
        InfoFragment.Listener, BaseViewerFragment.PopupListener, BaseViewerFragment.AudioListener,
        TextOnImageFragment.TextEditListener, BaseViewerFragment.ContentListener, PlansFragment.OnPlanListener,
        widget.OnScreenTapListener, app.reader.BookPageFragment.OnPageLoadedListener, app.reader.BookPageFragment.OnScrollPositionChangedListener,
        app.reader.BookPageFragment.OnVerseSelectedListener, app.reader.BookPageFragment.OnSelectedTextListener, widget.FontSizeListener,
        app.listeners.LinkListener, audio.AudioListener, app.layout.ChapterLayout.OnLayoutListener,
        app.reader.SongListFragment.SongSelectListener, app.reader.AnnotationsFragment.OnAnnotationsListener, app.page.PageLoadedListener,
        app.audiobook.ui.BottomNavFragment.NavItemListener, SearchFragment.OnSearchListener {

    /**
     * Minutes offered by the audio sleep-timer dialog, in display order, where 0 means off.
     * getTimerLabels and getTimerValues build parallel arrays from it, and getTimerIndex maps a
     * stored value back to its position (15 gives 4). A value added here therefore becomes both
     * selectable and accepted by getAudioTimerMinutes.
     */
    private static final int[] timerMinutes = {0, 1, 5, 10, 15, 20, 30, 40};
    /**
     * Bundle from onCreate, kept until access is granted and then handed to startMain. It stays
     * null when the library had to be loaded first, and onLibraryLoaded clears it, so a freshly
     * loaded library starts from a new first screen instead of restored state.
     */
    private Bundle savedState;
    private SelectorView selectorView;
    /**
     * Path of an image chosen for text-on-image in onActivityResult. The next onResume opens the
     * crop screen from it and then clears it.
     */
    private String pendingImagePath;
    /**
     * Toolbar title for the layout screen (52) while the add-Bible picker is on top. onAddBible
     * and setLayoutTitle set it; showLayout and onBibleAdded reset it to null so the default
     * layout title comes back.
     */
    private String layoutTitle;
    /**
     * Set in onCreate when the library was already loaded, so the first onResume runs
     * checkAccessAndStart once and clears the flag. When the library must load first, it stays
     * false and onLibraryLoaded starts the flow instead.
     */
    private boolean startOnResume;
    /**
     * Created on first use by getAnnotationController and reused afterwards; textOnImageController
     * below is created and reused the same way.
     */
    private AnnotationController annotationController;
    private TextOnImageController textOnImageController;
    /**
     * Layout root inflated in onCreate. updateBackgroundColor paints it, showSnackbar anchors on
     * it, getRootView returns it, and startMain attaches the system-UI visibility listener to it.
     */
    private View rootView;
    /**
     * Book and chapter titles drawn as plain text views when getReaderApp().useTextSelectors()
     * holds. Otherwise both stay null and selectorView takes their place, so callers check which
     * set exists before use.
     */
    private TextView bookTitleView;
    private TextView chapterTitleView;
    /**
     * Single-line title for screens other than the reader and songs, created once by setupToolbar.
     * Whenever setToolbarTitle shows it, it hides the book and chapter titles.
     */
    private TextView titleView;
    /**
     * True while LoadLibraryTask runs. onPrepareOptionsMenu leaves the menu untouched until
     * onLibraryLoaded clears the flag.
     */
    private boolean loadingLibrary = false;
    /**
     * Raised by showChapter and onChapterRangeSelected for their whole run, so onPageSelected
     * ignores page-change events caused by the chapter switch itself instead of pausing audio and
     * writing history a second time.
     */
    private boolean changingChapter = false;
    /**
     * Bottom panel and popup host, created by the first getPanelManager call. isPopupShowing,
     * closePanels and updateTimerMenuLabel read the field directly and treat null as no panel.
     */
    private ShareMenuHost panelManager = null;
    /**
     * Receiver for media-notification play and pause and for download completion; null means it is
     * not registered. onStart and onResume register it only when null, and onPause, onStop and
     * onDestroy unregister it and set it to null, so registrations stay paired.
     */
    private BroadcastReceiver mediaReceiver = null;
    /**
     * Pixels the toolbar titles take up, which limitVisibleMenuItems subtracts when deciding how
     * many action items fit. updateActionBar resets it to 0, and updateTitles sets it for the
     * reader and songs screens.
     */
    private int titleWidth = 0;
    /**
     * Plan whose title the toolbar shows on screens 81 and 82. openPlan sets it,
     * onSaveInstanceState writes its id as "plan-id", and onCreate looks it up again after a
     * recreation.
     */
    private Plan currentPlan = null;
    /**
     * Main-looper handler and the single pending tick of the audio sleep timer. cancelAudioTimer
     * removes the tick and sets timerRunnable to null, and scheduleAudioTimer cancels before
     * posting, so at most one tick is queued.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private Runnable timerRunnable = null;
    /**
     * Scroll position of each contents list, keyed by menu id. onSaveScroll fills it and
     * getSavedScroll reads it; it lives only in memory and is lost with the activity.
     */
    private final Map<String, Integer> contentsScrollPositions = new HashMap<>();
    /**
     * Counter of search runs. onSearchRequested captures ++searchGeneration and onSearchCancelled
     * increments it, so callbacks from an older or cancelled run see a different value and drop
     * their results.
     */
    private int searchGeneration = 0;

    /**
     * Asks whether to apply pending layout edits. YES commits them through applyLayoutChanges, NO
     * leaves the layout screen through navigateBack without applying them, and any other button
     * does nothing here.
     */
    private void confirmApplyLayoutChanges() {
        String title = localize("Layout_Screen_Title");
        String message = localize("Layout_Apply_Changes");
        ProgressDialogSpec spec = new ProgressDialogSpec(title, message);
        spec.useYesNoButtons();
        spec.setListener(new DialogListener() {
            @Override
            public void onButtonClicked(ProgressDialog dialog, DialogButton button) {
                if (button == DialogButton.YES) {
                    applyLayoutChanges();
                    return;
                }
                if (button == DialogButton.NO) {
                    navigateBack();
                }
            }
        });
        showDialog(spec);
    }

    /**
     * The "Plan_Setup" tag is used by showPlanSetup for a PlanSetupFragment, which this cast
     * relies on. Returns null when the setup screen is not present.
     */
    private PlanSetupFragment findPlanSetupFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Plan_Setup");
        if (fragment != null) {
            return (PlanSetupFragment) fragment;
        }
        return null;
    }

    /**
     * True only when the fragment in the content frame is the add-Bible picker
     * (LandaTroPickerFragment), not merely when one exists somewhere in the manager.
     */
    private boolean isAddBibleVisible() {
        return getCurrentFragment() instanceof LandaTroPickerFragment;
    }

    /**
     * Opens downloads as screen 71 without pushing a history entry. restorePreviousScreen still
     * accepts a 71 entry and passes its data to restoreDownloadsState.
     */
    private void openDownloads() {
        showFragment(DownloadFragment.newInstance(), "Downloads");
        setScreenType(71);
        updateActionBar();
    }

    /**
     * Deletes the items checked on the downloads screen, and does nothing when that screen is
     * gone.
     */
    private void deleteSelectedDownloads() {
        DownloadFragment fragment = getDownloadsFragment();
        if (fragment != null) {
            fragment.deleteSelected();
        }
    }

    /**
     * True when the content frame shows the Bible information page opened by
     * onBookSelectedPending. updateActionBar then titles the layout screen with
     * "LandaTro_Bible_More_Info".
     */
    private boolean isBibleInfoVisible() {
        return getCurrentFragment() instanceof BookCollectionFragment;
    }

    /**
     * Applies a saved filter string to the downloads screen when a 71 history entry is restored.
     * This method does not open the screen, so nothing happens when no downloads fragment exists.
     */
    private void restoreDownloadsState(String state) {
        DownloadFragment fragment = getDownloadsFragment();
        if (fragment != null) {
            fragment.setFilter(state);
        }
    }

    /**
     * Stops reader audio and radio, then opens the top contents list. If the content cache has no
     * main menu, nothing is opened.
     */
    private void openContents() {
        stopPlayback();
        VerseList menu = getLibrary().getContentCache().getMainMenu();
        if (menu != null) {
            showContentsPage(menu.getId());
        }
    }

    /**
     * Null when no radio screen exists, so stopRadio pauses playback only when a radio screen is
     * open.
     */
    private RadioPlayerFragment findRadioFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Radio");
        if (fragment != null) {
            return (RadioPlayerFragment) fragment;
        }
        return null;
    }

    /**
     * Same content-frame test as above, for the layout screen. hasLayoutChanges,
     * applyLayoutChanges and onHomePressed check it before they touch the layout fragment.
     */
    private boolean isLayoutVisible() {
        return getCurrentFragment() instanceof LayoutDialogFragment;
    }

    /**
     * The history list is screen 70 and is not pushed onto the screen history, just like settings
     * and About.
     */
    private void showHistory() {
        showFragment(HistoryFragment.newInstance(), "History");
        setScreenType(70);
        updateActionBar();
    }

    /**
     * Start-up path to the contents. The frame is empty, so the fragment is added rather than
     * replaced, and no back-stack entry is made. Both callers check hasContents() first, so the
     * main menu is read without a null check. The 51 entry pushed with the menu id is what
     * goBackToContents and restorePreviousScreen later return to.
     */
    private void showContentsOnStart() {
        if (isLibraryLoaded()) {
            loadSavedSettings();
            String menuId = getLibrary().getContentCache().getMainMenu().getId();
            ContentsFragment fragment = ContentsFragment.newInstance(menuId);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(getContentContainerId(), fragment, "Contents");
            transaction.commit();
            setScreenType(51);
            getScreenHistory().push(51, menuId);
        }
    }

    /**
     * Name of the station last saved under "radio-station" by showRadio or showInitialRadio. An
     * empty or unknown id falls back to the localized "Radio".
     */
    private String getRadioTitle() {
        String stationId = getLibrary().getSettings().getUserPreferences().getString("radio-station", "");
        RadioStation station = getLibrary().getRadioStations().find(stationId);
        if (station != null) {
            return station.getName();
        }
        return localize("Radio");
    }

    /**
     * Feature flag read by startMain: when it is set, a first run opens the layout screen before
     * anything else.
     */
    private boolean isFirstLaunchLayoutConfig() {
        return getConfig().getFeatures().getBoolean("layout-config-first-launch");
    }

    /**
     * Onboarding runs in its own activity with "show-onboarding" set. onNavigationItemSelected
     * returns false after calling this, so the drawer item is not marked as selected.
     */
    private void showOnboarding() {
        Intent intent = new Intent(this, getOnboardingActivityClass());
        intent.putExtra("show-onboarding", true);
        startActivity(intent);
    }

    /**
     * Start-up path to the reader. It sets the reference (initial or saved), loads saved settings,
     * then adds the viewer to the empty frame. The toolbar is set up here only for a colour theme
     * other than "Normal", and startMain calls setupToolbar again after choosing the first screen.
     * The reference entry is pushed before the screen type is set. commitAllowingStateLoss lets
     * the commit go through even after state was saved, but the fragment is then missing from that
     * saved state.
     */
    private void showInitialBookViewer() {
        if (isLibraryLoaded()) {
            prepareCurrentReference();
            loadSavedSettings();
            if (!getConfig().getColorTheme().equals("Normal")) {
                setupToolbar();
            }
            if (hasInitialReference()) {
                // A reference from a notification or a deep link marks the opening as coming from
                // a link.
                getConfig().setOpenedFromLink(true);
            }
            AudioPlayerFragment fragment = AudioPlayerFragment.newInstance(getLibrary().getCurrentChapter().getId());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(getContentContainerId(), fragment, "BookViewer");
            pushReferenceScreen();
            setScreenType(50);
            transaction.commitAllowingStateLoss();
            // Once the viewer is committed, reports the opened chapter and writes any pending user
            // data.
            onChapterDisplayed(getCurrentBook(), getLibrary().getCurrentPage());
            getController().flushUserData();
        }
    }

    /**
     * End of the sleep timer in epoch milliseconds, as saved by saveAudioTimer. Returns 0 when no
     * timer was set or there are no preferences.
     */
    private long getAudioTimerEndTime() {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            return preferences.getLong("audio-timer-end-time", 0L);
        }
        return 0L;
    }

    /**
     * The drawer entry needs an onboarding and no explicit opt-out. With
     * "onboarding-show-in-navigation-drawer" absent or true the entry is shown; set to false, it
     * is hidden.
     */
    private boolean shouldShowOnboardingMenu() {
        Catalog features = getAppDefinition().getFeatures();
        boolean hidden = features.has("onboarding-show-in-navigation-drawer")
                && !features.getBoolean("onboarding-show-in-navigation-drawer");
        return getAppDefinition().hasOnboarding() && !hidden;
    }

    /**
     * Dispatches non-reference links by target type. An IMAGE target is looked up under
     * "illustrations/", so "map.png" opens "illustrations/map.png". Types not listed do nothing.
     */
    private void handleLinkToOther(ContentLink link) {
        LinkTargetType type = link.getTargetType();
        String target = link.getTarget();
        switch (type) {
            case ABOUT:
                showAbout();
                return;
            case CHAT:
                showChat();
                return;
            case DOCUMENT:
                showDocument(target);
                return;
            case FEED:
                showFeed(target);
                return;
            case IMAGE:
                showImage("illustrations/" + target, false);
                return;
            case LAYOUT:
                showLayout();
                return;
            case SETTINGS:
                openSettings();
                return;
            case PLANS:
                openPlans();
                return;
            case RADIO:
                showRadio(target);
                return;
            case WEBSITE:
                openWebsite(target);
                return;
            default:
                return;
        }
    }

    /**
     * A default book in song-book mode starts on its song list; any other default book starts in
     * the reader.
     */
    private void openDefaultView() {
        if (getController().getDefaultBook().isSongBookMode()) {
            showInitialSongs();
            return;
        }
        showInitialBookViewer();
    }

    /**
     * For example, a stored 15 is found at index 4 and returned, while a stored 25 is not in
     * timerMinutes, gets index 0 and reads as 0. With no preferences the timer reads as off.
     */
    private int getAudioTimerMinutes() {
        SharedPreferences preferences = getPreferences();
        int minutes;
        if (preferences != null) {
            minutes = preferences.getInt("audio-timer-minutes", 0);
        } else {
            minutes = 0;
        }
        // Values no longer offered as timer choices are treated as "off"
        if (minutes != 0 && getTimerIndex(minutes) == 0) {
            return 0;
        }
        return minutes;
    }

    /**
     * Checks the shared bottom panel first, then a popup owned by the reader viewer. Back and a
     * new intent close whichever one is open before doing anything else.
     */
    private boolean isPopupShowing() {
        BottomPanel panel = this.panelManager;
        boolean showing;
        if (panel != null) {
            showing = panel.isShowing();
        } else {
            showing = false;
        }
        if (!showing) {
            AudioPlayerFragment viewer = getBookViewer();
            if (viewer != null) {
                showing = viewer.isPopupShowing();
            }
        }
        return showing;
    }

    /**
     * Back from the screens over the reader shows the screen before in the screen history (a
     * reader opened from the search, the search, the contents); from one kept out of the history
     * (the chat, About) the screen it covered (the songs), over the contents the reader.
     */
    @Override
    protected void onBackStackCleared() {
        super.onBackStackCleared();
        // Type of the top screen-history entry, compared with the activity's own screen type. The
        // two differ when the screen on show was never pushed (chat, About, settings).
        int top = getScreenHistory().getCurrentType();
        // Example: search over the reader, with history ending 50 then 2 and screen 2. Nothing is
        // pushed, and the two pops drop 2 and reopen the reference. For chat over songs, history
        // ends with 53 and the screen is 10, so 10 is pushed, the first pop drops it and the
        // second reopens the songs. Nothing happens without a viewer, or when the reader is the
        // top entry while another screen is on show.
        if (hasBookViewer() && (top == getScreenType() || top != 50)) {
            if (top != getScreenType() && top != 51) {
                getScreenHistory().push(getScreenType()); // the screen on show, for restorePreviousScreen to drop
            }
            setScreenType(50); // the screen under all others is the reader
            restorePreviousScreen();
            // Runs the restore's fragment transactions now, so the frame already holds the
            // restored screen when the caller goes on to reset the screen type and the title.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Pops twice and reopens what the second entry describes; when the second pop returns null,
     * the activity finishes. showSearch, showContentsPage, openPlans, openPlan and, for the
     * reader, showChapter push their own entry again, so after them the history ends with the
     * restored screen. Types with no case are still made current, but nothing is shown for them.
     */
    private void restorePreviousScreen() {
        // The first pop drops the current screen, the second gives the one to return to
        getScreenHistory().pop();
        HistoryItem item = getScreenHistory().pop();
        if (item != null) {
            switch (item.getType()) {
                case 2:
                    showSearch();
                    break;
                case 9:
                    showFeed(item.getData());
                    break;
                case 53: {
                    // The data is the reference that showSongs formatted; its collection and book
                    // ids find the song book to reopen.
                    Reference reference = new Reference(item.getData());
                    showSongs(getLibrary().findCollection(reference.getCollectionId()).getBook(reference.getBookId()));
                    break;
                }
                case 71:
                    restoreDownloadsState(item.getData());
                    break;
                case 50:
                    goToReference(new Reference(item.getData()));
                    break;
                case 51:
                    showContentsPage(item.getData());
                    break;
                case 80:
                    openPlans();
                    break;
                case 81:
                    openPlanFromHistory(item);
                    break;
                default:
                    break;
            }
            // Set after the reopen, so the type of the history entry wins over any type the
            // reopening method set.
            setScreenType(item.getType());
            updateActionBar();
            return;
        }
        finish();
    }

    /**
     * First-run layout screen (52), added to the empty frame with the keyboard hidden and not
     * pushed onto the screen history.
     */
    private void showInitialLayout() {
        if (isLibraryLoaded()) {
            loadSavedSettings();
            hideKeyboard();
            LayoutDialogFragment fragment = LayoutDialogFragment.newInstance(getLibrary());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(getContentContainerId(), fragment, "Layout");
            transaction.commit();
            setScreenType(52);
        }
    }

    private SearchFragment findSearchFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Search");
        if (fragment != null) {
            return (SearchFragment) fragment;
        }
        return null;
    }

    /**
     * Equal only when both selections have the same choice and the same font names in the same
     * order, so ["A","B"] and ["B","A"] differ. onFontSelected uses this to pass a font on to
     * books that offer the identical list.
     */
    private boolean sameFontLists(FontSelection first, FontSelection second) {
        if (first.getChoice() == second.getChoice() && first.getFonts().size() == second.getFonts().size()) {
            int i = 0;
            for (String font : (List<String>) first.getFonts()) {
                if (!font.equals(second.getFonts().get(i))) {
                    return false;
                }
                i++;
            }
            return true;
        }
        return false;
    }

    /**
     * Saves the station id first, so getRadioTitle names it when updateActionBar runs for screen
     * 90. The radio screen is not pushed onto the screen history.
     */
    private void showRadio(String stationId) {
        RadioPlayerFragment fragment = RadioPlayerFragment.newInstance(stationId);
        getLibrary().getSettings().getUserPreferences().putString("radio-station", stationId);
        showFragment(fragment, "Radio");
        setScreenType(90);
        updateActionBar();
    }

    /**
     * The history data joins the id and the day with "|", e.g. "p1|3". A day of -1 (from
     * onPlanSelected) is stored too, as "p1|-1". currentPlan is set before updateActionBar so the
     * title is this plan's.
     */
    private void openPlan(String planId, int day) {
        showFragment(PlanFragment.newInstance(planId, day), "Plan");
        currentPlan = getLibrary().getPlans().findById(planId);
        setScreenType(81);
        getScreenHistory().push(81, planId + "|" + day);
        updateActionBar();
    }

    private SearchState getSearchState() {
        return getLibrary().getSearchState();
    }

    /**
     * Annotations need user data enabled and a library that supports them. Each of the three
     * drawer entries also needs its own feature flag.
     */
    private boolean annotationsEnabled() {
        return getConfig().isUserDataEnabled() && getLibrary().supportsAnnotations();
    }

    /**
     * Start-up path for an app with radio and no books. The first station is saved as the current
     * one and its player is added to the empty frame; nothing happens when the library has no
     * radio.
     */
    private void showInitialRadio() {
        if (getLibrary().hasRadio()) {
            RadioStation station = (RadioStation) getLibrary().getRadioStations().get(0);
            getLibrary().getSettings().getUserPreferences().putString("radio-station", station.getId());
            RadioPlayerFragment fragment = RadioPlayerFragment.newInstance(station.getId());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(getContentContainerId(), fragment, "Radio");
            transaction.commitAllowingStateLoss();
            setScreenType(90);
            updateActionBar();
        }
    }

    /**
     * Parses the data written by openPlan or openPlanById: "p1|3" opens day 3 of p1, and "p1" with
     * no separator opens day -1. A separator at index 0 does not count, so the whole string stays
     * the id.
     */
    private void openPlanFromHistory(HistoryItem item) {
        String planId = item.getData();
        int separator = planId.indexOf("|");
        int day;
        if (separator > 0) {
            day = StringUtils.toInt(planId.substring(separator + 1));
            planId = planId.substring(0, separator);
        } else {
            day = -1;
        }
        openPlan(planId, day);
    }

    /**
     * Colour for a pane's font or resource option. Panes 1 and 2 read the colour of
     * div.verse-by-verse-1 and div.verse-by-verse-2 from the style sheet; every other index, pane
     * 0 included, gets the name "TextColor".
     */
    private String getVerseStyleColor(ReaderSettings config, int index) {
        if (index != 1) {
            if (index != 2) {
                return "TextColor";
            }
            return config.getStyleProperty("div.verse-by-verse-2", "color");
        }
        return config.getStyleProperty("div.verse-by-verse-1", "color");
    }

    /**
     * Reader: shown only for a book displayed as text (not audio-only, full screen or immersive)
     * with text appearance enabled. Contents: the catalog flag, narrowed by the open list's own
     * setting when a contents fragment exists. Feed (9): shown. All other screens: hidden.
     */
    private boolean shouldShowTextSizeButton() {
        int screen = getScreenType();
        boolean contents = screen == 51;
        boolean feed = screen == 9;
        if (screen == 50) {
            Publication book = getCurrentBook();
            return book != null && !book.isAudioOnlyMode() && !book.isFullScreen() && !book.isImmersive()
                    && getConfig().isTextAppearanceEnabled();
        }
        if (contents) {
            boolean show = getLibrary().getContentCache().getCatalog().getBoolean("show-text-size-button");
            if (show) {
                VerseList menu = getContentsMenu();
                if (menu != null) {
                    show = menu.showsTextSizeButton();
                }
            }
            return show;
        }
        return feed;
    }

    /**
     * A link may carry a layout, which is applied and saved before the book is looked up, so the
     * new panes exist when the chapter opens. The book is looked for in the current collection,
     * then in each collection in library order, and the first one holding it becomes current. A
     * song book with a chapter below 1 opens its song list. Nothing happens without a current
     * collection or when no collection has the book.
     */
    private void handleLinkToReference(ContentLink link) {
        Reference reference = link.getReference();
        ScriptureReader library = getLibrary();
        if (link.hasLayoutChange()) {
            ReaderState layout = link.getLayoutChange();
            library.getSettings().setLayoutMode(layout.getBook());
            library.getSettings().getLayoutSettings().findLayout(layout.getBook()).getEntries().copyFrom(layout.getEntries());
            library.applyLayoutSetting(layout);
            saveState();
        }
        Bible collection = getLibrary().getCurrentCollection();
        if (collection != null) {
            Publication book = collection.getBook(reference.getBookId());
            if (book == null) {
                for (Bible other : (List<Bible>) library.getCollections()) {
                    Publication found = other.getBook(reference.getBookId());
                    if (found != null) {
                        library.setCurrentCollection(other);
                        collection = other;
                        book = found;
                        break;
                    }
                }
            }
            if (book != null) {
                prepareBook(book);
                int chapter = reference.getChapter();
                if (book.isSongBookMode() && chapter < 1) {
                    showSongs(book);
                    return;
                }
                showChapterAtReference(collection, book, reference, link.getOptions().isFromLink());
            }
        }
    }

    /**
     * Start-up path from a plan notification. The plan screen is added to the empty frame and
     * pushed with the bare id, so openPlanFromHistory later reopens it at day -1.
     */
    private void openPlanById(String planId) {
        PlanFragment fragment = PlanFragment.newInstance(planId, -1);
        hideKeyboard();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(getContentContainerId(), fragment, "Plan");
        transaction.commit();
        setScreenType(81);
        getScreenHistory().push(81, planId);
    }

    /**
     * Created on first use and reused afterwards, like getAnnotationController.
     */
    private TextOnImageController getTextOnImageController() {
        if (textOnImageController == null) {
            textOnImageController = new TextOnImageController(this);
        }
        return textOnImageController;
    }

    /**
     * Stops reader audio and radio before the book selector panel appears.
     */
    private void showBookSelector() {
        stopPlayback();
        getPanelManager().show();
    }

    /**
     * Resource settings screen (91) for one collection; going back from it reloads the reader
     * through onResourcesBack.
     */
    private void selectResource(Bible collection) {
        showFragment(WebCheckboxFragment.newInstance(collection.getId()), "Resources");
        setScreenType(91);
        updateActionBar();
    }

    /**
     * Pushes 80 with no data. restorePreviousScreen and onHomePressed call this again to return to
     * the plan list.
     */
    private void openPlans() {
        showFragment(PlansFragment.newInstance(), "Plans");
        setScreenType(80);
        getScreenHistory().push(80);
        updateActionBar();
    }

    private TextOnImageFragment getTextOnImageFragment() {
        return getTextOnImageController().findTextOnImageFragment();
    }

    /**
     * Nothing opens when there is no current reference.
     */
    private void showChapterSelector() {
        if (getLibrary().hasCurrentReference()) {
            getPanelManager().showChapterSelector(getPanelStyle());
        }
    }

    /**
     * Settings (screen 3) are not pushed onto the screen history. When leaving them,
     * handleBackPressed calls onSettingsClosed to apply what may have changed.
     */
    private void openSettings() {
        showFragment(new SettingsFragment(), "Fragment-Settings");
        setScreenType(3);
        updateActionBar();
    }

    /** The contents list on show was opened from another contents list. */
    private boolean isContentsOverContents() {
        int size = getScreenHistory().size();
        // Example: a history ending 51 "main", 51 "psalms" gives true; one ending 50, 51 gives
        // false.
        return size > 1 && getScreenHistory().get(size - 1).getType() == 51 && getScreenHistory().get(size - 2).getType() == 51;
    }

    /**
     * Drops the current entry, passes the last contents entry (if any) to
     * getScreenHistory().restore and reopens that list, or the main menu when there is none.
     * showContentsPage pushes a new 51 entry for it. Does nothing when there are no contents.
     */
    private void goBackToContents() {
        if (getLibrary().hasContents()) {
            getScreenHistory().pop();
            HistoryItem item = getScreenHistory().findLast(51);
            String menuId;
            if (item != null) {
                getScreenHistory().restore(item);
                menuId = item.getData();
            } else {
                menuId = getLibrary().getContentCache().getMainMenu().getId();
            }
            showContentsPage(menuId);
        }
    }

    /**
     * Width left for the book title: the screen width minus the navigation button, the chapter
     * title and buttonCount action buttons. Example: 1080 − 144 − 100 − 1 × 144 = 692 px.
     */
    private int getAvailableWidth(int buttonCount) {
        int navigationWidth = getNavigationButtonWidth();
        int buttonWidth = getActionButtonWidth();
        int chapterWidth = getChapterTitleWidth();
        return ColorUtils.getScreenWidth(this) - navigationWidth - chapterWidth - buttonWidth * buttonCount;
    }

    /**
     * Pushes 2 before showing the fragment. openSearch resets the search first, while
     * restorePreviousScreen calls this directly and keeps the old results.
     */
    private void showSearch() {
        getScreenHistory().push(2);
        showFragment(new SearchFragment(), "Search");
        setScreenType(2);
        updateActionBar();
    }

    /**
     * Pixel width of the text in the book title's paint plus its paddings, with 24 dp more when
     * setSelectorEnabled will draw the drop-down arrow.
     */
    private int measureTextWidth(String text, boolean withIcon) {
        int width = (int) bookTitleView.getPaint().measureText(text) + bookTitleView.getPaddingLeft()
                + bookTitleView.getPaddingRight();
        return withIcon ? width + dpToPx(24) : width;
    }

    /**
     * Asks only when the app uses notifications, permission is not granted and the preference
     * "ask-notitification-permission" is still unset. askNotificationPermission sets that
     * preference, so the prompt appears once.
     */
    private boolean shouldAskNotificationPermission() {
        ReaderSettings definition = getAppDefinition();
        return definition != null && definition.usesNotifications()
                && !new NotificationPermissions(this, definition).isGranted()
                && !getPreferences().getBoolean("ask-notitification-permission", false);
    }

    /**
     * Opens a book's song list as screen 53. The book becomes the current one, and the pushed
     * entry holds the formatted current reference, which restorePreviousScreen parses back to the
     * book.
     */
    private void showSongs(Publication book) {
        prepareBook(book);
        getLibrary().setCurrentChapter(book);
        showFragment(BookTabsFragment.newInstance(book.getId()), "Songs");
        setScreenType(53);
        getScreenHistory().push(53, getCurrentReference().format());
        refreshAudioBar();
        updateActionBar();
        updateBackgroundColor();
    }

    /**
     * Start-up variant of showSongs for the default book, added to the empty frame; startMain
     * refreshes the toolbar and colours afterwards.
     */
    private void showInitialSongs() {
        if (isLibraryLoaded()) {
            loadSavedSettings();
            Publication book = getController().getDefaultBook();
            getLibrary().setCurrentChapter(book);
            BookTabsFragment fragment = BookTabsFragment.newInstance(book.getId());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(getContentContainerId(), fragment, "Songs");
            transaction.commit();
            setScreenType(53);
            getScreenHistory().push(53, getCurrentReference().format());
        }
    }

    /**
     * Reopens the library's current book, page and verse in the reader. Without a page the chapter
     * number is 0, and showChapter then picks the introduction or the first chapter.
     */
    private void applyCurrentReference(boolean fromLink) {
        ScriptureReader library = getLibrary();
        Bible collection = library.getCurrentCollection();
        int chapterNumber = library.getCurrentPage() != null ? library.getCurrentPage().getNumber() : 0;
        showChapter(collection, library.getCurrentChapter(), chapterNumber, library.getCurrentVerse(), fromLink);
    }

    /**
     * For a quiz book, only the config's audio flag changes and the menu is rebuilt; for any other
     * book the audio controller and the viewer are stopped.
     */
    private void toggleAudioOff() {
        if (Publication.isQuizBook(getCurrentBook())) {
            getConfig().setQuizAudio(false);
            supportInvalidateOptionsMenu();
            return;
        }
        stopAudio();
    }

    /**
     * On a large screen in landscape, the status, navigation and action bars are left alone; the
     * audio bar and the viewer are updated in either case.
     */
    private void showChrome() {
        if (!isLargeScreen() || !isLandscape()) {
            showStatusBar();
            showNavigationBar();
            showActionBar();
        }
        updateAudioBar();
        notifyChromeShown();
    }

    private void showImageFromNotification() {
        getTextOnImageController().startFromNotification();
    }

    /**
     * Main path into the reader. It makes the book and chapter current, prepares the quiz and
     * chapter audio, shows or refreshes the viewer, then saves state and records history. A
     * chapterNumber above 0 picks that chapter; otherwise the introduction is used if the book has
     * one, else the first chapter. All of this runs with changingChapter raised.
     */
    private void showChapter(Bible collection, Publication book, int chapterNumber, String verse, boolean fromLink) {
        changingChapter = true;
        ScriptureReader library = getLibrary();
        // Called before setCurrentChapter, so the controller gets both the old book and the new
        // one.
        getController().onBookChanged(library.getCurrentChapter(), book);
        prepareBook(book);
        library.setCurrentChapter(book);
        if (book.hasQuiz()) {
            book.getQuiz().prepareQuiz();
        }
        Chapter chapter;
        // Example: 0 on a book with an introduction opens the introduction. 5 on a book without
        // chapter 5 leaves the page null, and the steps that need a chapter are skipped.
        if (chapterNumber > 0) {
            chapter = book.getChapter(chapterNumber);
        } else if (book.hasIntroduction()) {
            chapter = book.getIntroduction();
        } else {
            chapter = book.getFirstChapter();
        }
        library.setCurrentPage(chapter);
        library.setCurrentVerse(verse);
        library.getSettings().setOpenedFromLink(fromLink);
        if (chapter != null) {
            // The page of a plan reading shows the plan's progress: the pages are written again
            // (one written before may show the block of an earlier reading).
            if (library.hasActivePlan()) {
                library.clearCache();
            }
            getController().getReadingTracker().onChapterOpened(book, chapter);
            // Chapter audio is prepared with the collection passed in, which may differ from the
            // library's current one.
            if (chapter.hasAudioToPrepare()) {
                new ChapterAudioHelper(this, getLibrary()).prepare(collection, book, chapter);
            }
        }
        Fragment fragment = getCurrentFragment();
        showViewer: {
            // An open viewer for the same collection object and book id is refreshed in place
            // rather than replaced; with an active plan, its content is reloaded first.
            if (fragment instanceof AudioPlayerFragment) {
                AudioPlayerFragment viewer = (AudioPlayerFragment) fragment;
                // Same book already shown: refresh it in place
                if (collection == viewer.getBookCollection() && viewer.getBookId().equals(book.getId())) {
                    if (library.hasActivePlan()) {
                        viewer.reloadContent();
                    }
                    viewer.refreshChapter();
                    break showViewer;
                }
            }
            // A different fragment in the frame is replaced through showFragment; an empty frame
            // (at start-up) gets the viewer added instead.
            boolean replace = fragment != null;
            AudioPlayerFragment viewer = AudioPlayerFragment.newInstance(book.getId());
            if (replace) {
                showFragment(viewer, "BookViewer");
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(getContentContainerId(), viewer, "BookViewer");
                transaction.commit();
            }
        }
        // Order: saveState writes book and chapter to preferences, addToHistory records the recent
        // reference, and pushReferenceScreen adds the 50 entry that back and up return to.
        saveState();
        setScreenType(50);
        updateActionBar();
        updateBackgroundColor();
        refreshAudioBar();
        updateAudioBar();
        addToHistory();
        saveHistory();
        pushReferenceScreen();
        // Full-screen and immersive books open without the toolbar, system bars and audio bar.
        if (book.isFullScreen() || book.isImmersive()) {
            hideChrome();
        }
        // Each chapter opening may schedule the notification prompt. It is shown at most once,
        // because askNotificationPermission checks the preference and then sets it.
        scheduleNotificationPermissionPrompt();
        changingChapter = false;
    }

    /**
     * Mirror of toggleAudioOff: quiz books set their flag, and other books turn the controller on
     * and start the viewer's audio.
     */
    private void toggleAudioOn() {
        if (Publication.isQuizBook(getCurrentBook())) {
            getConfig().setQuizAudio(true);
            supportInvalidateOptionsMenu();
            return;
        }
        startAudio();
    }

    /**
     * Builds the text appearance panel for the screen on show. Contents and feed have font sizes
     * of their own, the line-height slider is offered only for the reader, and font and resource
     * choices are left out on the feed.
     */
    private void showTextAppearance() {
        ReaderSettings config = getConfig();
        int screen = getScreenType();
        boolean contents = screen == 51;
        boolean feed = getScreenType() == 9;
        int fontSize = config.getFontSize();
        if (contents) {
            fontSize = config.getContentsFontSize();
        } else if (feed) {
            fontSize = config.getFeedFontSize();
        }
        BottomPanel panel = getPanelManager();
        panel.setFontSize(fontSize);
        TextAppearanceOptions options = new TextAppearanceOptions();
        options.setFontSizeSlider(config.isFeatureOn("text-font-size-slider"));
        options.setLineHeightSlider(!contents && !feed && config.isFeatureOn("text-line-height-slider"));
        options.setStyle(getPanelStyle());
        if (!feed) {
            addFontOptions(config, options);
            addResourceOptions(config, options);
        }
        panel.showTextAppearance(options);
    }

    private void handleMediaAction(String action) {
        getReaderApp().getMediaActions().handle(action);
    }

    /**
     * Opens a Reference in the reader, passing its verse number on as text.
     */
    private void showChapterAtReference(Bible collection, Publication book, Reference reference, boolean fromLink) {
        showChapter(collection, book, reference.getChapter(), Integer.toString(reference.getVerse()), fromLink);
    }

    /**
     * Handles expiry or reset of the sleep timer: cancels the tick, saves 0 minutes with no end
     * time, updates the timer labels and stops playback.
     */
    private void resetAudioTimer() {
        cancelAudioTimer();
        saveAudioTimer(0, 0L);
        updateTimerDisplay();
        stopPlayback();
    }

    /**
     * Reads the one download whose id the config holds. Its uri goes to the platform whatever the
     * status, and status 8 (DownloadManager.STATUS_SUCCESSFUL) is also logged. The cursor is
     * closed in finally, even when getColumnIndexOrThrow throws for a missing column.
     */
    private void checkDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(getConfig().getDownloadId());
        Cursor cursor = getDownloadManager().query(query);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                    String uri = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
                    if (uri != null) {
                        getPlatform().onFileDownloaded(uri);
                    }
                    if (status == 8) {
                        Log.i("AB-MainActivity", "Download success: " + StringUtils.getFileName(uri));
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Runs on the main looper at each tick. The fired runnable is forgotten first; then the timer
     * either expires and stops playback, or schedules the next tick.
     */
    private void onAudioTimerTick() {
        timerRunnable = null;
        if (getAudioRemainingMillis() <= 0L) {
            resetAudioTimer();
            return;
        }
        scheduleAudioTimer();
    }

    private void refreshAudioOnlyView() {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.refreshAudioOnlyView();
        }
    }

    private void downloadSelectedItems() {
        DownloadFragment fragment = getDownloadsFragment();
        if (fragment != null) {
            fragment.requestPermissionAndStart();
        }
    }

    /**
     * Only the last path segment of the action counts: "sel/B" opens the book selector, "sel/C"
     * the chapter selector, and anything else is ignored.
     */
    private void handleSelectorAction(String action) {
        int separator = action.lastIndexOf("/");
        if (separator >= 0) {
            separator++;
            action = action.substring(separator);
        }
        if (action.equals("B")) {
            showBookSelector();
            return;
        }
        if (action.equals("C")) {
            showChapterSelector();
        }
    }

    /**
     * Stops the AIManager's threads when the content store is enabled; called when the page or the
     * chapter changes.
     */
    private void stopAiThreads() {
        if (isAiEnabled()) {
            AIManager manager = getAiManager();
            if (manager != null) {
                manager.stopThreads();
            }
        }
    }

    private Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }

    private boolean hasAboutPage() {
        return StringUtils.isNotEmpty(getController().getAboutText());
    }

    /**
     * Turns the controller off before telling the viewer, then rebuilds the options menu so the
     * audio-on item replaces audio-off.
     */
    private void stopAudio() {
        getAudioController().turnOff();
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.onAudioStopped();
        }
        supportInvalidateOptionsMenu();
    }

    private LinearLayout getToolbarLayout() {
        return (LinearLayout) findViewById(R.id.toolbar_layout);
    }

    /**
     * Audio books carry their audio on the book; other books need it on the chapter, and a null
     * chapter counts as having none.
     */
    private boolean isAudioAvailableFor(Publication book, Chapter chapter) {
        if (Publication.isAudioBook(book)) {
            return book.hasAudio();
        }
        return chapter != null && chapter.hasAudio();
    }

    /**
     * Stops the reader's audio unconditionally and pauses the radio. pauseAudioIfPlaying below
     * pauses the reader only when the controller is on.
     */
    private void stopPlayback() {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.stopAudio();
        }
        stopRadio();
    }

    private void refreshAudioBar() {
        AudioController controller = getAudioController();
        if (controller != null) {
            controller.refresh();
        }
    }

    private AIManager getAiManager() {
        ReaderApp app = getReaderApp();
        if (app != null) {
            return app.getAiManager();
        }
        return null;
    }

    private boolean hasBookViewer() {
        return getBookViewer() != null;
    }

    /**
     * With a single audio option the menu is skipped and that option runs at once. Otherwise the
     * menu shows the timer with its remaining time, anchored to the viewer's audio bar when there
     * is one.
     */
    private void showAudioSettingsMenu(View anchor) {
        if (AudioMenu.optionCount(getLibrary()) == 1) {
            onAudioMenuSelected(AudioMenu.optionAt(getLibrary(), 0));
            return;
        }
        ShareMenu menu = AudioMenu.buildMenu(getLibrary(), getAudioTimerMinutes(), formatAudioTimer());
        getPanelManager().showAnchoredMenu(menu, 0, getAudioMenuAnchor(anchor), true);
    }

    private void pauseAudioIfPlaying() {
        if (getAudioController().isOn()) {
            AudioPlayerFragment viewer = getBookViewer();
            if (viewer != null) {
                viewer.pauseAudio();
            }
        }
        stopRadio();
    }

    private AnnotationController getAnnotationController() {
        if (annotationController == null) {
            annotationController = new AnnotationController(this);
        }
        return annotationController;
    }

    /**
     * Works with a null library, unlike hasSettings.
     */
    private boolean hasContents() {
        ScriptureReader library = getLibrary();
        return library != null && library.hasContents();
    }

    /**
     * Pushes a reader entry whose data is the formatted current reference. Nothing is pushed when
     * there is no current collection or book.
     */
    private void pushReferenceScreen() {
        Reference reference = getCurrentReference();
        if (reference != null) {
            getScreenHistory().push(50, reference.format());
        }
    }

    private void stopRadio() {
        RadioPlayerFragment fragment = findRadioFragment();
        if (fragment != null) {
            fragment.pause();
        }
    }

    private AudioController getAudioController() {
        return getReaderApp().getAudioController();
    }

    private boolean hasDownloadableAudio() {
        return getConfig().hasFlag("has-downloadable-audio");
    }

    /**
     * Fills the launch parameters from the intent's deep link, then moves on to the callback. The
     * parameters are cleared on every call, so an intent without a matching link leaves none. The
     * link must start with one of the configured prefixes, compared case-insensitively, and the
     * first match in list order wins. When deferred deep links are on and the launch state is not
     * yet handled, the callback goes to getLaunchState().handle instead of being run here.
     */
    private void handleDeepLink(CompletionCallback callback) {
        DeepLinkConfig deepLinks = getConfig().getDeepLinks();
        getLaunchState().getParameters().clear();
        parseLink: {
            if (deepLinks.isEnabled()) {
                Intent intent = getIntent();
                if (intent != null) {
                    String action = intent.getAction();
                    if (StringUtils.isNotEmpty(action)) {
                        Uri data = intent.getData();
                        String link;
                        if (data != null) {
                            link = data.toString();
                        } else {
                            link = "";
                        }
                        Log.i("AB-MainActivity", "Deep Link Action: " + action + " Data: " + link);
                        if (StringUtils.isNotEmpty(link)) {
                            ArrayList prefixes = deepLinks.getPrefixes();
                            int size = prefixes.size();
                            int i = 0;
                            DeepLinkPrefix prefix;
                            // Stops at the first prefix the link starts with. Running past the end
                            // of the list leaves the labelled block with no parameters set.
                            do {
                                if (i >= size) {
                                    break parseLink;
                                }
                                prefix = (DeepLinkPrefix) prefixes.get(i);
                                i++;
                            } while (!link.toLowerCase().startsWith(prefix.getPrefix().toLowerCase()));
                            // Example with prefix "PFX": "PFX//REF?audio" gives path "//REF" and
                            // query "audio". The slashes are stripped below, "ref" becomes "REF",
                            // and the query sets "audio", which startMain reads to turn audio on.
                            String path = link.substring(prefix.getPrefix().length());
                            int queryStart = path.indexOf('?');
                            String queryString;
                            if (queryStart >= 0) {
                                queryString = path.substring(queryStart + 1);
                                path = path.substring(0, queryStart);
                            } else {
                                queryString = "";
                            }
                            // Strips every leading slash; a lone "/" becomes "" and ends the loop.
                            while (path.startsWith("/")) {
                                if (path.length() > 1) {
                                    path = path.substring(1);
                                    continue;
                                }
                                path = "";
                            }
                            getLaunchState().getParameters().put("ref", path);
                            getLaunchState().getParameters().parseQuery(queryString);
                        }
                    }
                }
            }
        }
        if (deepLinks.isDeferredEnabled() && !getLaunchState().isHandled()) {
            getLaunchState().handle(this, callback);
            return;
        }
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Unregisters and sets the field to null, so the several lifecycle methods that call this
     * never unregister twice.
     */
    private void unregisterMediaReceiver() {
        BroadcastReceiver receiver = this.mediaReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            this.mediaReceiver = null;
        }
    }

    /**
     * Builds the label of a chapter that covers a range, then formats it in the collection's
     * number style. Examples: 3:5 to 4:2 gives "3:5-4:2", chapters 3 to 4 without verses give
     * "3-4", and a single chapter with verses gives "3:" followed by its verse text. An invalid
     * range or chapter 0 gives "".
     */
    private String formatChapterRange(Publication book, ReferenceRange range) {
        if (range != null && range.isValid()) {
            Reference reference = range.getReference();
            if (reference.getChapter() > 0) {
                String text = reference.getChapterText();
                if (reference.isChapterRange()) {
                    if (reference.getVerse() > 0) {
                        text = text + ":" + reference.getVerse();
                    }
                    text = text + "-" + reference.getEndChapter();
                    if (reference.getEndVerse() > 0) {
                        text = text + ":" + reference.getEndVerse();
                    }
                } else if (reference.hasVerse()) {
                    text = text + ":" + reference.getVerseText();
                }
                return getLibrary().getCollectionOf(book).formatNumber(book, text);
            }
        }
        return "";
    }

    private boolean hasInitialReference() {
        return getInitialReference() != null;
    }

    /**
     * Applies the "ui.selector.book" and "ui.selector.chapter" styles of the current collection
     * and book to the text title views, when those views exist.
     */
    private void updateSelectorStyles() {
        Bible collection = getLibrary().getCurrentCollection();
        Publication book = getLibrary().getCurrentChapter();
        if (bookTitleView != null) {
            CssStyle style = getConfig().getStyle("ui.selector.book", collection, book);
            getFontManager().applyFont(getLibrary(), bookTitleView, style, this);
        }
        if (chapterTitleView != null) {
            CssStyle style = getConfig().getStyle("ui.selector.chapter", collection, book);
            getFontManager().applyFont(getLibrary(), chapterTitleView, style, this);
        }
    }

    /**
     * Anchors the audio menu on the viewer's audio bar if it has one, otherwise on the view that
     * was tapped.
     */
    private View getAudioMenuAnchor(View view) {
        AudioPlayerFragment viewer = getBookViewer();
        return viewer != null && viewer.getAudioBarView() != null ? viewer.getAudioBarView() : view;
    }

    /**
     * True only while the layout screen is on show with edits not yet applied; otherwise
     * onPrepareOptionsMenu dims the Done item.
     */
    private boolean hasLayoutChanges() {
        if (isLayoutVisible()) {
            LayoutDialogFragment fragment = findLayoutFragment();
            if (fragment != null && fragment.hasPendingChanges()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used after settings and resource changes, with the text selection cleared before the content
     * reloads.
     */
    private void reloadBookViewer() {
        getLibrary().clearTextSelection();
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.reloadContent();
        }
    }

    /**
     * Same as setScreenTitle; used for the annotation screens 60 to 62.
     */
    private void setAnnotationTitle(String key) {
        setToolbarTitle(localize(key), "ui.screen-title");
        clearToolbarActions();
    }

    /**
     * Labels in timerMinutes order, matching getTimerValues index for index; the dialog reports
     * the chosen value, e.g. "15".
     */
    private String[] getTimerLabels() {
        String[] labels = new String[timerMinutes.length];
        for (int i = 0; i < timerMinutes.length; i++) {
            labels[i] = AudioMenu.timerLabel(timerMinutes[i]);
        }
        return labels;
    }

    private boolean canShowUserAccounts() {
        return getConfig().isUserDataEnabled() && isFeatureEnabled("user-accounts") && getPlatform().hasUserAccounts();
    }

    private void refreshPlanSetup() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Plan_Setup");
        if (fragment != null) {
            ((PlanSetupFragment) fragment).refresh();
        }
    }

    private void onResourcesBack() {
        reloadBookViewer();
    }

    /**
     * Index of the given minutes in timerMinutes. Both 0 (off) and any value not in the table
     * return 0, which getAudioTimerMinutes relies on to treat unknown values as off.
     */
    private int getTimerIndex(int minutes) {
        for (int i = 0; i < timerMinutes.length; i++) {
            if (timerMinutes[i] == minutes) {
                return i;
            }
        }
        return 0;
    }

    private boolean hasSettings() {
        return getLibrary().hasSettings();
    }

    /**
     * Media3 notification play and pause go to the app's media actions, and download completion
     * goes to checkDownloadStatus; broadcasts that arrive before the library is loaded are
     * ignored. Flag 4 is ContextCompat.RECEIVER_NOT_EXPORTED.
     */
    private void registerMediaReceiver() {
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && isLibraryLoaded()) {
                    switch (action) {
                        case "androidx.media3.ui.notification.pause":
                        case "androidx.media3.ui.notification.play":
                            handleMediaAction(action);
                            break;
                        case "android.intent.action.DOWNLOAD_COMPLETE":
                            checkDownloadStatus();
                            return;
                        default:
                            break;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        filter.addAction("androidx.media3.ui.notification.play");
        filter.addAction("androidx.media3.ui.notification.pause");
        ContextCompat.registerReceiver(this, mediaReceiver, filter, 4);
    }

    /**
     * Applies again everything settings may have changed: toolbar layout, drawer fonts and items,
     * audio speed, media controls and the reader's content.
     */
    private void onSettingsClosed() {
        updateToolbarLayout();
        refreshDrawerFonts();
        refreshDrawer();
        applyAudioSpeed();
        getPlatform().getMediaController().refresh();
        reloadBookViewer();
    }

    /**
     * Remaining time rounded up to whole seconds and shown as m:ss: 61,001 ms becomes 62 s and
     * "1:02", and 999 ms becomes "0:01". Returns an empty string when no timer runs. Locale.US
     * keeps the digits ASCII.
     */
    private String formatAudioTimer() {
        long remaining = getAudioRemainingMillis();
        if (remaining > 0L) {
            long seconds = (remaining + 999L) / 1000L;
            long minutes = seconds / 60L;
            long remainder = seconds % 60L;
            return String.format(Locale.US, "%d:%02d", Long.valueOf(minutes), Long.valueOf(remainder));
        }
        return "";
    }

    private void hideAudioBar() {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.hideAudioBar();
        }
    }

    /**
     * Starts the launch activity again and finishes this one.
     */
    private void restartApp() {
        Class activityClass = getLaunchActivityClass();
        startActivity(new Intent(this, activityClass));
        finish();
    }

    /**
     * Selector-view variant of the titles: TitleFormatter combines the book with the label from
     * getChapterLabel. Visibility 0 is View.VISIBLE.
     */
    private void updateSelectorTitle(Publication book, Chapter chapter) {
        SelectorView view = selectorView;
        if (view != null) {
            view.setVisibility(0);
            TitleFormatter formatter = new TitleFormatter(getLibrary());
            String label = getChapterLabel(book, chapter);
            String title = formatter.format(getLibrary().getCurrentCollection(), book, label);
            selectorView.setTitle(title);
        }
    }

    /**
     * Milliseconds left, never negative. Returns 0 when the minutes or the end time are unset, and
     * an end time already passed also reads as 0.
     */
    private long getAudioRemainingMillis() {
        long endTime = getAudioTimerEndTime();
        if (getAudioTimerMinutes() > 0 && endTime > 0L) {
            return Math.max(0L, endTime - System.currentTimeMillis());
        }
        return 0L;
    }

    /**
     * Visibility 8 is View.GONE. With text titles only the book title is hidden; the selector view
     * is hidden only when text titles are not used.
     */
    private void hideBookTitle() {
        View view = this.bookTitleView;
        if (view != null) {
            view.setVisibility(8);
            return;
        }
        SelectorView selector = selectorView;
        if (selector != null) {
            selector.setVisibility(8);
        }
    }

    /**
     * Skipped once state is saved. Removes the fragment in the content frame, then pops the top
     * back-stack entry immediately, before the caller shows the next screen.
     */
    private void removeMainFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.isStateSaved()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(getCurrentFragment());
            transaction.commit();
            fragmentManager.popBackStackImmediate();
        }
    }

    /**
     * Paints the action bar and the selector view with the toolbar colour. An empty colour leaves
     * both unchanged, and -16777216 (Color.BLACK) is used when the colour does not parse.
     */
    private void applyActionBarColors() {
        ActionBar actionBar = getSupportActionBar();
        String color = getToolbarColor();
        if (StringUtils.isNotEmpty(color) && actionBar != null) {
            actionBar.setBackgroundDrawable(ColorUtils.createDrawable(color, -16777216));
            if (selectorView != null) {
                int value = ColorUtils.parseColor(color, -16777216);
                selectorView.setBackgroundColor(value);
            }
        }
    }

    /**
     * Values as strings in timerMinutes order, e.g. "0", "1", "5".
     */
    private String[] getTimerValues() {
        String[] values = new String[timerMinutes.length];
        for (int i = 0; i < timerMinutes.length; i++) {
            values[i] = String.valueOf(timerMinutes[i]);
        }
        return values;
    }

    private void hideViewerNavigation() {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.hideNavigation();
        }
    }

    /**
     * Returns true when the chapter is not available yet and needs a download. The download then
     * starts with a ChapterPrepareCallback that holds the reference and source, and the caller
     * must not open the chapter itself.
     */
    private boolean tryShowDownloadPrompt(Bible currentCollection, Bible collection, Publication book,
                                          Chapter chapter, Reference reference, int source) {
        if (chapter != null && !chapter.isAvailable() && getController().needsDownload(collection, book, chapter)) {
            getController().download(collection, book, chapter,
                    new ChapterPrepareCallback(this, currentCollection, reference, source));
            return true;
        }
        return false;
    }

    /** Shows a title in the toolbar as it is (the online-Bibles picker's title). */
    public void setToolbarTitle(String title) {
        setToolbarTitle(title, "ui.screen-title");
    }

    /**
     * Shows a plain title in place of the book and chapter titles, with no width limit. The
     * "ui.screen-title" key uses the title typeface; any other key, e.g. "ui.contents-title",
     * loads its typeface from the style sheet.
     */
    private void setToolbarTitle(String title, String styleKey) {
        hideBookTitle();
        hideChapterTitle();
        titleView.setMaxWidth(Integer.MAX_VALUE);
        titleView.setText(title);
        titleView.setVisibility(0);
        titleView.setTextColor(getToolbarTextColor());
        Typeface typeface = styleKey.equals("ui.screen-title") ? getTitleTypeface(styleKey)
                : getFontManager().loadTypefaceFromStyle(this, getLibrary(), styleKey);
        getFontManager().applyTypefaceByName(getLibrary(), titleView, styleKey, typeface);
    }

    /**
     * Each path that adds or shows a fragment under "BookViewer" uses AudioPlayerFragment, which
     * the cast relies on. Returns null when the reader is not in the manager.
     */
    private AudioPlayerFragment getBookViewer() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("BookViewer");
        if (fragment != null) {
            return (AudioPlayerFragment) fragment;
        }
        return null;
    }

    /**
     * Hides the lowest-priority action items that do not fit beside the titles. max = (screen
     * width − navigation button − titleWidth) / button width. Example: (1080 − 144 − 400) / 144 =
     * 3.7, so max is 3. With audio (1), full screen (4), layout (5), text appearance (6) and
     * search (10) visible, they sort in that order and the last two are hidden. Negative room
     * gives 0, which hides all items.
     */
    private void limitVisibleMenuItems(Menu menu) {
        List<MenuItem> visibleItems = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                visibleItems.add(item);
            }
        }
        int max = Math.max(0, (int) ((double) (getScreenWidth() - getNavigationButtonWidth() - titleWidth)
                / getActionButtonWidth()));
        if (visibleItems.size() > max) {
            // Sorts ascending by priority number, so the most important items come first. The sort
            // is stable, so items of equal priority keep their menu order.
            Collections.sort(visibleItems, new Comparator<MenuItem>() {
                @Override
                public int compare(MenuItem first, MenuItem second) {
                    int firstPriority = getMenuPriority(first);
                    int secondPriority = getMenuPriority(second);
                    if (firstPriority > secondPriority) {
                        return 1;
                    }
                    if (firstPriority < secondPriority) {
                        return -1;
                    }
                    return 0;
                }
            });
            // Hide the lowest priority items until the rest fit
            while (visibleItems.size() > max) {
                MenuItem item = visibleItems.get(visibleItems.size() - 1);
                item.setVisible(false);
                visibleItems.remove(item);
            }
        }
    }

    private void rotateCropImage() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Crop_Image");
        if (fragment != null) {
            ((ImageCropFragment) fragment).rotate();
        }
    }

    private void setScreenTitle(String key) {
        setToolbarTitle(localize(key), "ui.screen-title");
        clearToolbarActions();
    }

    /**
     * Smaller numbers survive limitVisibleMenuItems longer; items not listed get 100 and are
     * hidden first.
     */
    private int getMenuPriority(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_audio_on) {
            return 1;
        }
        if (itemId == R.id.menu_audio_off) {
            return 1;
        }
        if (itemId == R.id.menu_full_screen) {
            return 4;
        }
        if (itemId == R.id.menu_layout) {
            return 5;
        }
        if (itemId == R.id.menu_text_appearance) {
            return 6;
        }
        if (itemId == R.id.menu_search) {
            return 10;
        }
        return 100;
    }

    private void hideChapterTitle() {
        View view = this.chapterTitleView;
        if (view != null) {
            view.setVisibility(8);
        }
    }

    /**
     * Clears the page cache before committing, so pages are drawn again for the new layout.
     * Nothing happens when the layout screen is not on show.
     */
    private void applyLayoutChanges() {
        if (isLayoutVisible()) {
            LayoutDialogFragment fragment = findLayoutFragment();
            if (fragment != null) {
                getLibrary().clearCache();
                fragment.commitMode();
            }
        }
    }

    private void setRawTitle(String title) {
        setToolbarTitle(title, "ui.screen-title");
        clearToolbarActions();
    }

    /**
     * Chapter part of the reader title, tried in this order: feature off or single-chapter book
     * gives ""; the songs screen gives the book's "1"; a book that hides the number and has one
     * chapter gives ""; an introduction gives the localized symbol; a chapter covering a range
     * goes through formatChapterRange; an only chapter that does not show its number gives "";
     * then the chapter's label; otherwise its number in the collection's number format.
     */
    private String getChapterLabel(Publication book, Chapter chapter) {
        if (isFeatureEnabled("show-chapter-number-on-app-bar")) {
            int chapterCount;
            if (book != null) {
                chapterCount = book.getChapterCount();
            } else {
                chapterCount = 0;
            }
            if (book != null && book.isSingleChapter()) {
                return "";
            }
            if (getScreenType() == 53) {
                return getLibrary().getCollectionOf(book).formatNumber(book, "1");
            }
            if (book != null && book.hidesSingleChapterNumber() && chapterCount == 1) {
                return "";
            }
            if (chapter != null && chapter.isIntroduction()) {
                return localize("Chapter_Introduction_Symbol");
            }
            if (chapter != null && chapter.hasRange()) {
                return formatChapterRange(book, chapter.getRange());
            }
            if (chapter != null) {
                if (chapterCount == 1 && !chapter.showsNumber()) {
                    return "";
                }
                if (chapter.hasLabel()) {
                    return chapter.getLabel();
                }
                String number = chapter.getNumberText();
                return getLibrary().getCollectionOf(book).formatNumber(book, number);
            }
        }
        return "";
    }

    private void closeViewerPopups() {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.closePopups();
        }
    }

    /**
     * Stores the minutes and the end time together with apply(), which writes in the background. A
     * null preferences object skips the save.
     */
    private void saveAudioTimer(int minutes, long endTime) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("audio-timer-minutes", minutes);
            editor.putLong("audio-timer-end-time", endTime);
            editor.apply();
        }
    }

    private void updateAudioBar() {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.updateAudioBar();
        }
    }

    /**
     * Width the chapter title takes when it is visible (0 is View.VISIBLE): the measured text, 24
     * dp more for the arrow when it is clickable, plus paddings. Returns 0 when the view is hidden
     * or absent.
     */
    private int getChapterTitleWidth() {
        View view = this.chapterTitleView;
        if (view != null && view.getVisibility() == 0) {
            int width = (int) chapterTitleView.getPaint().measureText(chapterTitleView.getText().toString());
            return (chapterTitleView.isClickable() ? width + dpToPx(24) : width) + chapterTitleView.getPaddingLeft()
                    + chapterTitleView.getPaddingRight();
        }
        return 0;
    }

    /**
     * Hides the status, navigation and action bars, along with the viewer's audio bar and
     * navigation; showChrome brings them back.
     */
    private void hideChrome() {
        hideStatusBar();
        hideNavigationBar();
        hideAudioBar();
        hideViewerNavigation();
        hideActionBar();
    }

    /**
     * The image path is read before navigateBack removes the crop screen, then handed to the
     * text-on-image controller.
     */
    private void confirmCropImage() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Crop_Image");
        if (fragment != null) {
            String imagePath = ((ImageCropFragment) fragment).getImagePath();
            navigateBack();
            getTextOnImageController().onImageCropped(imagePath);
        }
    }

    private void setPlaybackState(PlaybackState state) {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.setPlaybackState(state);
        }
    }

    private ContentsFragment getContentsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Contents");
        if (fragment != null) {
            return (ContentsFragment) fragment;
        }
        return null;
    }

    private void hideTitle() {
        titleView.setVisibility(8);
    }

    private void finishImageTextEdit() {
        getTextOnImageController().finishEdit();
    }

    /**
     * The speed comes from the "audio-speed" feature value and is applied only while the session
     * is active.
     */
    private void applyAudioSpeed() {
        AudioSession session = getAudioController().getSession();
        if (session != null) {
            float speed = getConfig().getFeatures().getFloat("audio-speed");
            if (session.isActive()) {
                session.getPlayer().setSpeed(speed);
            }
        }
    }

    private VerseList getContentsMenu() {
        ContentsFragment fragment = getContentsFragment();
        if (fragment != null) {
            return fragment.getContentsList();
        }
        return null;
    }

    /**
     * Makes the layout's toolbar the action bar and builds the title views, on the first call
     * only. Once the library is loaded it also applies the colours, replaces the built-in title
     * with the custom views and decides the chrome: audio-only books hide it and turn audio on
     * when the book has audio, full-screen books hide it, and other books show the action bar.
     * Later calls (after a theme or appearance change) repeat everything except creating the
     * views.
     */
    void setupToolbar() {
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (titleView == null) {
                LinearLayout layout = getToolbarLayout();
                titleView = new TextView(this);
                // -2 and -1 are WRAP_CONTENT and MATCH_PARENT. Visibility 4 (INVISIBLE) keeps the
                // title hidden until updateActionBar sets its text.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -1);
                titleView.setLayoutParams(params);
                titleView.setVisibility(4);
                layout.addView(titleView);
                addTitleViews(layout);
            }
            toolbar.setContentInsetsAbsolute(0, 0);
            toolbar.setContentInsetStartWithNavigation(0);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isLibraryLoaded()) {
            applyActionBarColors();
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setTitle("");
            actionBar.setDisplayShowCustomEnabled(true);
            initTitleViews();
            if (isAudioOnlyMode()) {
                hideChrome();
                Publication book = getCurrentBook();
                if (book != null) {
                    prepareBook(book);
                    if (book.hasAudio()) {
                        getAudioController().turnOn();
                        updateAudioBar();
                    }
                }
            } else if (isFullScreenBook()) {
                hideChrome();
            } else {
                actionBar.show();
            }
            initDrawerToggle(toolbar);
        }
    }

    private void saveHistory() {
        getReaderApp().getHistory().save();
    }

    /**
     * Updates the label of item 6001 (the timer, as onAudioMenuSelected treats it) in an open
     * audio menu with the remaining time.
     */
    private void updateTimerMenuLabel() {
        if (panelManager != null) {
            String label = AudioMenu.optionLabel(getLibrary(), 6001, getAudioTimerMinutes(), formatAudioTimer());
            panelManager.setPopupText(6001, label);
        }
    }

    /**
     * Title of the open contents list in the interface language; the content cache decides when to
     * fall back to the app name.
     */
    private String getContentsTitle() {
        String language = getInterfaceLanguage().getCode();
        VerseList menu = getContentsMenu();
        return getLibrary().getContentCache().getTitle(menu, language, getLibrary().getAppName());
    }

    /**
     * Sets the current book, page and verse before the reader opens. An initial reference from a
     * notification or deep link wins; otherwise the default book at its saved chapter is used.
     * Example: a saved 0 opens the introduction if there is one; a saved 0 without one, a missing
     * chapter or a negative value opens the first chapter. The verse is cleared.
     */
    private void prepareCurrentReference() {
        Reference reference = getInitialReference();
        if (reference != null) {
            selectReference(reference);
            return;
        }
        Publication book = getController().getDefaultBook();
        prepareBook(book);
        getLibrary().setCurrentChapter(book);
        int chapterNumber = getController().getSavedChapter(book);
        boolean introduction = false;
        Chapter chapter;
        if (chapterNumber > 0) {
            chapter = book.getChapter(chapterNumber);
        } else if (chapterNumber == 0 && book.hasIntroduction()) {
            chapter = book.getIntroduction();
            introduction = true;
        } else {
            chapter = null;
        }
        Chapter current = chapter == null && !introduction ? book.getFirstChapter() : chapter;
        getLibrary().setCurrentPage(current);
        getLibrary().setCurrentVerse("");
    }

    /**
     * Writes the reading position and text settings to preferences; does nothing without a loaded
     * library and a current book. The line height is written only when it differs from the
     * default, so an untouched setting keeps following the default. Each collection's font is
     * stored under "font-<collection>", and for books using SELECTED_FONTS each book's font under
     * "font-<collection>-<book>". loadSavedSettings reads the same keys back.
     */
    private void saveState() {
        if (isLibraryLoaded() && getLibrary().getCurrentChapter() != null) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString("book", getLibrary().getCurrentChapter().getId());
            if (getLibrary().getCurrentPage() != null) {
                editor.putInt("chapter", getLibrary().getCurrentPage().getNumber());
            } else {
                editor.putInt("chapter", 0);
            }
            editor.putInt("font-size", getConfig().getFontSize());
            editor.putInt("contents-font-size", getConfig().getContentsFontSize());
            editor.putInt("feed-font-size", getConfig().getFeedFontSize());
            int lineHeight = getConfig().getLineHeight();
            if (lineHeight != getConfig().getDefaultLineHeight()) {
                editor.putInt("line-height", lineHeight);
            }
            editor.putString("color-theme", getConfig().getColorTheme());
            for (Bible collection : (List<Bible>) getLibrary().getCollections()) {
                String font = collection.getFontList().getName();
                if (StringUtils.isNotEmpty(font)) {
                    editor.putString("font-" + collection.getId(), font);
                }
                List books = collection.getBooks();
                for (Object item : books) {
                    Publication book = (Publication) item;
                    if (book.getFontSelection().getChoice() == FontChoice.SELECTED_FONTS) {
                        String bookFont = book.getFontSelection().getFontName();
                        if (StringUtils.isNotEmpty(bookFont)) {
                            editor.putString("font-" + collection.getId() + "-" + book.getId(), bookFont);
                        }
                    }
                }
            }
            getController().saveTo(editor);
            editor.putBoolean("quiz-audio", getConfig().isQuizAudio());
            editor.apply();
            getController().getUserData().save();
        }
    }

    private void updateTimerDisplay() {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.updateTimerDisplay();
        }
        updateTimerMenuLabel();
    }

    private Publication getCurrentBook() {
        return getLibrary().getCurrentChapter();
    }

    /**
     * Makes a reference current without opening a screen, choosing the panes first. If the
     * reference names a collection that is displayed and the current collection has the book, the
     * current collection is kept; otherwise the named collection is shown alone in single pane. If
     * no collection is named, the current one is used when it has the book; else the first
     * collection holding the book (or the current one if none does) is shown in single pane. The
     * book falls back to the collection's first book, and the chapter to the introduction for 0 or
     * else the first chapter.
     */
    private void selectReference(Reference reference) {
        ScriptureReader library = getLibrary();
        String bookId = reference.getBookId();
        Bible collection = library.findCollection(reference.getCollectionId());
        boolean introduction = false;
        boolean singlePane;
        if (collection != null) {
            if (!library.getDisplayedCollections().contains(collection)
                    || !library.getCurrentCollection().hasBook(bookId)) {
                singlePane = true;
            } else {
                collection = library.getCurrentCollection();
                singlePane = false;
            }
        } else {
            collection = library.getCurrentCollection();
            if (!collection.hasBook(bookId)) {
                Bible other = library.findCollectionWithBook(bookId);
                if (other != null) {
                    collection = other;
                }
                singlePane = true;
            } else {
                singlePane = false;
            }
        }
        if (singlePane) {
            getConfig().setLayoutMode(DataSource.SINGLE_PANE);
            library.getDisplayedCollections().clear();
            library.getDisplayedCollections().add(collection);
        }
        Chapter chapter = null;
        Publication book;
        if (collection != null) {
            book = collection.getBook(bookId);
            if (book == null) {
                book = collection.getFirstBook();
            }
        } else {
            book = null;
        }
        if (book != null) {
            prepareBook(book);
            library.setCurrentChapter(book);
            int chapterNumber = reference.getChapter();
            if (chapterNumber > 0) {
                chapter = book.getChapter(chapterNumber);
            } else if (chapterNumber == 0 && book.hasIntroduction()) {
                chapter = book.getIntroduction();
                introduction = true;
            }
            if (chapter == null && !introduction) {
                chapter = book.getFirstChapter();
            }
            library.setCurrentPage(chapter);
        }
        // The verse is kept only when a chapter was found; otherwise it is cleared.
        if (reference.hasVerse() && chapter != null) {
            library.setCurrentVerse(Integer.toString(reference.getVerse()));
        } else {
            library.setCurrentVerse("");
        }
        addToHistory();
        saveHistory();
        refreshAudioBar();
    }

    private void editImageText() {
        getTextOnImageController().edit();
    }

    /**
     * A screen type of 0 is first resolved from the frame. The reader showing an audio-only or
     * full-screen book gets -16777216 (Color.BLACK); everything else gets the theme's background,
     * or -1 (Color.WHITE) if that does not parse. The root view, the window and the system bars
     * all get the same colour.
     */
    private void updateBackgroundColor() {
        int color;
        if ((getScreenType() != 0 ? getScreenType() : resolveScreenType()) == 50
                && (isAudioOnlyMode() || isFullScreenBook())) {
            color = -16777216;
        } else {
            color = ColorUtils.parseColor(getConfig().getBackgroundColor(), -1);
        }
        rootView.setBackgroundColor(color);
        getWindow().getDecorView().setBackgroundColor(color);
        setSystemBarColors(getToolbarStyle(), color);
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(getContentContainerId());
    }

    /**
     * Tapping the book title goes back on the search screen (2), opens the book selector on the
     * reader and songs screens, and does nothing elsewhere. Tapping the chapter title opens the
     * chapter selector. Listeners are set again on each call, replacing the previous ones.
     */
    private void initTitleViews() {
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        TextView bookView = this.bookTitleView;
        if (bookView != null) {
            bookView.setMaxLines(1);
            this.bookTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int screen = getScreenType();
                    if (screen != 2) {
                        if (screen != 50 && screen != 53) {
                            return;
                        }
                        showBookSelector();
                        return;
                    }
                    navigateBack();
                }
            });
        }
        TextView chapterView = this.chapterTitleView;
        if (chapterView != null) {
            chapterView.setMaxLines(1);
            this.chapterTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showChapterSelector();
                }
            });
        }
        updateSelectorStyles();
    }

    /**
     * Posts the next tick after the lesser of one second and the time left, so the label counts
     * down each second and the last tick lands at expiry. Example: with 2,500 ms left, ticks come
     * after 1,000, 1,000 and 500 ms, and the third finds 0 left and resets. A timer that already
     * expired when rescheduled (e.g. in onResume) resets at once.
     */
    private void scheduleAudioTimer() {
        cancelAudioTimer();
        int minutes = getAudioTimerMinutes();
        long endTime = getAudioTimerEndTime();
        if (minutes > 0 && endTime > 0L) {
            long remaining = getAudioRemainingMillis();
            if (remaining <= 0L) {
                resetAudioTimer();
                return;
            }
            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    onAudioTimerTick();
                }
            };
            timerHandler.postDelayed(timerRunnable, Math.min(1000L, remaining));
            updateTimerDisplay();
            return;
        }
        updateTimerDisplay();
    }

    /**
     * Records the width the titles take, for limitVisibleMenuItems: the two text widths, or the
     * whole selector width when the selector view is used.
     */
    private void updateTitles(Publication book, Chapter chapter) {
        hideTitle();
        if (bookTitleView != null) {
            titleWidth = updateChapterTitle(book, chapter) + updateBookTitle(book);
            return;
        }
        updateSelectorTitle(book, chapter);
        titleWidth = getSelectorWidth();
    }

    /**
     * Returns null when there is no library, collection or book; a null page gives chapter 0. The
     * verse string is passed in as stored, which is "" once cleared.
     */
    private Reference getCurrentReference() {
        ScriptureReader library = getLibrary();
        if (library != null) {
            Publication book = library.getCurrentChapter();
            Bible collection = library.getCurrentCollection();
            Chapter chapter = library.getCurrentPage();
            int chapterNumber = chapter != null ? chapter.getNumber() : 0;
            String verse = library.getCurrentVerse();
            if (collection != null && book != null) {
                return new Reference(collection.getId(), book.getId(), chapterNumber, verse);
            }
        }
        return null;
    }

    /**
     * Rebuilds the drawer from scratch on each updateActionBar. The ids added here (100 contents,
     * 101 search, 102 layout, 103 history, 200–202 annotations, 300 share, 310 downloads, 315
     * plans, 316 onboarding, 330 account, 350/360 users, 400 settings, 401 text appearance, 402
     * About) are the ones onNavigationItemSelected switches on, and the third argument sets their
     * order. Custom items go into the About group ahead of About, whose order is 2000.
     */
    private void buildNavigationMenu() {
        Menu menu = getNavigationView().getMenu();
        ScriptureReader library = getLibrary();
        applyDrawerColors();
        setDrawerHeaderImage(R.id.nav_header, R.drawable.nav_header_image);
        menu.clear();
        if (canShowUserAccounts()) {
            menu.add(R.id.group_account, 330, 50, localize("Account_Page_Title")).setIcon(app.lib.R.drawable.ic_account);
            menu.setGroupVisible(R.id.group_account, true);
        }
        if (hasContents()) {
            menu.add(R.id.group_main, 100, 100, localize("Menu_Contents")).setIcon(app.lib.R.drawable.ic_contents);
        }
        if (isFeatureEnabled("search") && library.hasSearch()) {
            menu.add(R.id.group_main, 101, 101, localize("Menu_Search")).setIcon(app.lib.R.drawable.ic_search);
        }
        if (canChangeLayoutFromMenu()) {
            menu.add(R.id.group_main, 102, 102, localize("Menu_Layout")).setIcon(R.drawable.ic_layout);
        }
        if (getConfig().isUserDataEnabled() && isFeatureEnabled("history")) {
            menu.add(R.id.group_user_data, 103, 103, localize("Menu_History")).setIcon(app.lib.R.drawable.ic_history);
            menu.setGroupVisible(R.id.group_user_data, true);
        }
        if (annotationsEnabled()) {
            if (isFeatureEnabled("annotation-bookmarks")) {
                menu.add(R.id.group_user_data, 200, 201, localize("Annotation_Bookmarks")).setIcon(R.drawable.ic_bookmarks);
                menu.setGroupVisible(R.id.group_user_data, true);
            }
            if (isFeatureEnabled("annotation-notes")) {
                menu.add(R.id.group_user_data, 201, 202, localize("Annotation_Notes")).setIcon(R.drawable.ic_notes);
                menu.setGroupVisible(R.id.group_user_data, true);
            }
            if (isFeatureEnabled("annotation-highlights")) {
                menu.add(R.id.group_user_data, 202, 203, localize("Annotation_Highlights")).setIcon(R.drawable.ic_highlights);
                menu.setGroupVisible(R.id.group_user_data, true);
            }
        }
        if (isFeatureEnabled("share-app-link") || isFeatureEnabled("share-apk-file")
                || isFeatureEnabled("share-download-app-link")) {
            menu.add(R.id.group_share, 300, 301, localize("Menu_Share_App")).setIcon(app.lib.R.drawable.ic_share);
            menu.setGroupVisible(R.id.group_share, true);
        }
        if (isFeatureEnabled("audio-download-manager") && hasDownloadableAudio()) {
            menu.add(R.id.group_share, 310, 302, localize("Menu_Downloads")).setIcon(app.lib.R.drawable.ic_download);
            menu.setGroupVisible(R.id.group_share, true);
        }
        if (library.hasPlans()) {
            menu.add(R.id.group_share, 315, 303, localize("Menu_Plans")).setIcon(R.drawable.ic_plans);
            menu.setGroupVisible(R.id.group_share, true);
        }
        if (shouldShowOnboardingMenu()) {
            menu.add(R.id.group_share, 316, 304, localize("Menu_Onboarding")).setIcon(app.lib.R.drawable.ic_onboarding);
            menu.setGroupVisible(R.id.group_share, true);
        }
        if (canManageUsers()) {
            menu.add(R.id.group_users, 350, 350, localize("Menu_Users_Add")).setIcon(app.lib.R.drawable.ic_user_add);
            menu.setGroupVisible(R.id.group_users, true);
            menu.add(R.id.group_users, 360, 360, localize("Menu_Users_List")).setIcon(app.lib.R.drawable.ic_users);
        }
        if (hasSettings()) {
            menu.add(R.id.group_settings, 400, 400, localize("Menu_Settings")).setIcon(app.lib.R.drawable.ic_settings);
        }
        if (getConfig().isTextAppearanceEnabled()) {
            menu.add(R.id.group_settings, 401, 401, localize("Menu_Text_Appearance"))
                    .setIcon(app.lib.R.drawable.ic_text_appearance);
        }
        menu.setGroupVisible(R.id.group_settings, hasSettings() || getConfig().isTextAppearanceEnabled());
        addCustomMenuItems(menu, R.id.group_about);
        if (hasAboutPage()) {
            menu.add(R.id.group_about, 402, 2000, localize("Menu_About")).setIcon(app.lib.R.drawable.ic_about);
        }
        menu.setGroupVisible(R.id.group_about, true);
        getNavigationView().setNavigationItemSelectedListener(this);
        getDrawerToggle().syncState();
        refreshDrawerFonts();
    }

    private void openSearch() {
        if (!getLibrary().hasSearch()) {
            return;
        }
        getLibrary().resetSearch();
        showSearch();
    }

    /**
     * Sets the book title and returns its width. If the name is too wide for the room left, the
     * abbreviation is tried; then characters are dropped one at a time until the text plus "..."
     * fits, e.g. "Revelation" → "Rev" → "Re...". The title can be tapped only when "book-select"
     * is not "none", the collection has more than one book, at least one is selectable, and the
     * book has more than one chapter.
     */
    private int updateBookTitle(Publication book) {
        if (book != null && bookTitleView != null) {
            String title = book.getName();
            if (StringUtils.isEmpty(title)) {
                title = book.getId();
            }
            CssStyle style = getConfig().getStyle("ui.selector.book", getLibrary().getCurrentCollection(), book);
            getFontManager().applyFont(getLibrary(), bookTitleView, style, this);
            String bookSelect = getConfig().getFeatures().getString("book-select");
            boolean selectable = !(bookSelect != null && bookSelect.equals("none"));
            int bookCount = getLibrary().getCurrentCollection().getBooks().size();
            int visibleCount = getLibrary().countSelectorPublications(getLibrary().getCurrentCollection());
            boolean enabled = selectable && bookCount > 1 && visibleCount > 0 && !book.isSingleChapter();
            int width = measureTextWidth(title, enabled);
            // Room for one action button is kept when the audio toggle will be shown.
            int available = getAvailableWidth(canToggleAudio() ? 1 : 0);
            if (width > available) {
                if (StringUtils.isNotEmpty(book.getAbbreviation())) {
                    title = book.getAbbreviation();
                }
                width = measureTextWidth(title, enabled);
            }
            if (width > available) {
                // Shorten one character at a time until the title with an ellipsis fits
                for (; width > available && StringUtils.isNotEmpty(title); title = StringUtils.left(title, title.length() - 1),
                        width = measureTextWidth(title + "...", enabled)) {
                }
                title = title + "...";
            }
            bookTitleView.setText(title);
            bookTitleView.setVisibility(0);
            bookTitleView.setTextColor(getToolbarTextColor());
            setSelectorEnabled(bookTitleView, enabled);
            return width;
        }
        return 0;
    }

    /**
     * Reference from the "ref" deep-link parameter. A book id the library does not know is swapped
     * for its alternate id from BookIds when one exists; otherwise it is kept as is.
     */
    private Reference getDeepLinkReference() {
        String ref = getLaunchState().getParameters().getString("ref");
        if (StringUtils.isNotEmpty(ref)) {
            Reference reference = new Reference(ref);
            if (reference.hasBook() && !getLibrary().hasBook(reference.getBookId())) {
                String alternateId = BookIds.getAlternateId(reference.getBookId());
                if (StringUtils.isNotEmpty(alternateId)) {
                    reference.setBookId(alternateId);
                }
            }
            return reference;
        }
        return null;
    }

    /**
     * Turns on screenshot blocking when security asks for it, then starts only once access is
     * granted. A refused check leaves the activity with no first screen.
     */
    private void checkAccessAndStart() {
        if (isSecurityEnabled() && getRootConfig().isFeatureOn("security-prevent-screenshots")) {
            preventScreenshots();
        }
        checkAccess(new AccessCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    startWithDeepLink(savedState);
                }
            }
        });
    }

    /**
     * Saves the minutes and an end time minutes × 60,000 ms from now (15 gives now + 900,000), or
     * 0 to switch off, then schedules the ticks again.
     */
    private void setAudioTimer(int minutes) {
        saveAudioTimer(minutes, minutes > 0 ? System.currentTimeMillis() + minutes * 60000L : 0L);
        scheduleAudioTimer();
    }

    /**
     * Shows the chapter label and returns its width, or hides the title and returns 0 when the
     * label is empty. The title can be tapped only with "show-chapter-selector".
     */
    private int updateChapterTitle(Publication book, Chapter chapter) {
        if (chapterTitleView != null) {
            String label = getChapterLabel(book, chapter);
            if (StringUtils.isNotEmpty(label)) {
                chapterTitleView.setText(label);
                chapterTitleView.setVisibility(0);
                chapterTitleView.setTextColor(getToolbarTextColor());
                boolean enabled = isFeatureEnabled("show-chapter-selector");
                setSelectorEnabled(chapterTitleView, enabled);
                return getChapterTitleWidth();
            }
            hideChapterTitle();
        }
        return 0;
    }

    /**
     * With text selectors, two invisible text views are added to the toolbar. Otherwise a platform
     * selector view is added, as wide as the space between the navigation button and one action
     * button, and its "B" and "C" actions go to handleSelectorAction.
     */
    private void addTitleViews(LinearLayout layout) {
        if (getReaderApp().useTextSelectors()) {
            bookTitleView = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -1);
            bookTitleView.setLayoutParams(params);
            bookTitleView.setVisibility(4);
            layout.addView(bookTitleView);
            chapterTitleView = new TextView(this);
            LinearLayout.LayoutParams chapterParams = new LinearLayout.LayoutParams(-2, -1);
            chapterTitleView.setLayoutParams(chapterParams);
            chapterTitleView.setVisibility(4);
            layout.addView(chapterTitleView);
            return;
        }
        selectorView = getPlatform().createSelectorView(this, getToolbarStyle());
        applyActionBarColors();
        int width = getSelectorWidth();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, getActionBarHeight());
        selectorView.setLayoutParams(params);
        selectorView.setVisibility(4);
        layout.addView((View) selectorView);
        selectorView.initialize();
        selectorView.enableSelectors();
        SelectorListener listener = new SelectorListener() {
            @Override
            public void onSelectorAction(String action) {
                handleSelectorAction(action);
            }
        };
        selectorView.setListener(listener);
    }

    /**
     * Screen width minus the navigation button and one action button.
     */
    private int getSelectorWidth() {
        return getScreenWidth() - getNavigationButtonWidth() - getActionButtonWidth();
    }

    /**
     * Runs once access is granted and the deep link is parsed. It initialises the controller,
     * turns audio on if asked, and attaches the media session. When nothing was restored, it picks
     * the first screen in this order: image notification, plan notification, cancel-downloads
     * notification, initial reference, first-run layout, contents (or the last reference when
     * contents start there and the app has run before), an app with radio and no books, the
     * default book. The rest sets up the toolbar, menus, colours, drawer and bottom navigation for
     * whatever screen is showing.
     */
    private void startMain(Bundle savedInstanceState) {
        getController().initialize();
        String action = getNotificationAction();
        boolean audioParameter = getLaunchState().getParameters().has("audio");
        boolean listen = action.equals("notification-action-listen");
        // Audio starts on because of the feature flag, an "audio" deep-link parameter or the
        // listen notification action.
        if (isFeatureEnabled("audio-turn-on-at-startup") || audioParameter || listen) {
            getAudioController().turnOn();
        }
        getMediaSessionHelper().attach(this, getPlatform().getMediaController());
        if (getSupportFragmentManager().findFragmentById(getContentContainerId()) == null) {
            savedInstanceState = null; // only a locked page (the PIN pad, registration) was restored
        }
        if (savedInstanceState == null) {
            boolean image = action.equals("notification-action-image");
            boolean cancelDownloads = action.equals("notification-action-cancel-download");
            String planId = getNotificationPlan();
            if (image) {
                showImageFromNotification();
            } else if (StringUtils.isNotEmpty(planId)) {
                openPlanById(planId);
            } else if (cancelDownloads) {
                setupToolbar(); // the downloads screen's action bar needs the drawer toggle, as the image's does
                confirmCancelDownloads();
                openDownloads();
            } else if (hasInitialReference()) {
                showInitialBookViewer();
            } else if (isFirstLaunchLayoutConfig() && isFirstRun()) {
                showInitialLayout();
            } else if (hasContents()) {
                if (getLibrary().getContentCache().getStartMode() == ContentsStartMode.GO_TO_PREVIOUS_REFERENCE
                        && getController().hasRunBefore()) {
                    showInitialBookViewer();
                } else {
                    showContentsOnStart();
                }
            } else if (!getLibrary().hasBooks() && getLibrary().hasRadio()) {
                setupToolbar(); // the radio screen's action bar needs the drawer toggle too
                showInitialRadio();
            } else {
                openDefaultView();
            }
        }
        applyScreenSettings();
        setupToolbar();
        updateActionBar();
        invalidateOptionsMenu();
        updateAudioBar();
        refreshColors();
        refreshDrawer();
        initBottomNavigation();
        // Visibility 0 means the system bars came back, and the rest of the chrome follows them,
        // except for a full-screen book.
        rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (visibility == 0 && !isFullScreenBook()) {
                    showChrome();
                }
            }
        });
        onMainViewReady();
        getPlatform().getMediaController().refresh();
    }

    private void refreshColors() {
        updateBackgroundColor();
        applyDrawerColors();
    }

    /**
     * Adds the current reference to the recent list and reports the displayed chapter; does
     * nothing when there is no reference.
     */
    private void addToHistory() {
        ScriptureReader library = getLibrary();
        if (library != null) {
            Reference reference = getCurrentReference();
            if (reference != null) {
                getReaderApp().getHistory().getRecent().add(reference);
                onChapterDisplayed(library.getCurrentChapter(), library.getCurrentPage());
            }
        }
    }

    private DownloadQueue getDownloadsSelection() {
        DownloadFragment fragment = getDownloadsFragment();
        if (fragment != null) {
            return fragment.getQueue();
        }
        return null;
    }

    /**
     * Start-up continuation: the deep link is handled first, then startMain runs with the given
     * saved state.
     */
    private void startWithDeepLink(final Bundle bundle) {
        handleDeepLink(new CompletionCallback() {
            @Override
            public void onComplete() {
                startMain(bundle);
            }
        });
    }

    private void shareImageText() {
        getTextOnImageController().share();
    }

    /**
     * Writes the current reference into the data of the top history entry, so back or up returns
     * to the page scrolled or swiped to, rather than the one first opened.
     */
    private void updateHistoryItem() {
        Reference reference = getCurrentReference();
        HistoryItem item = getScreenHistory().getCurrent();
        if (reference != null && item != null) {
            item.setData(reference.format());
        }
    }

    /**
     * Font choices for each displayed collection, offered only when the config has more than one
     * font and there is a current book. ALL_FONTS offers every configured font, and a saved font
     * missing from the config falls back to the first font on offer. A collection gets an option
     * when two or more panes are displayed or it offers more than one font; index follows the pane
     * so getVerseStyleColor can colour it.
     */
    private void addFontOptions(ReaderSettings config, TextAppearanceOptions options) {
        if (config.getFonts().getCount() > 1) {
            Publication current = getCurrentBook();
            if (current != null) {
                int index = 0;
                for (Bible collection : (List<Bible>) getLibrary().getDisplayedCollections()) {
                    Publication book = collection.getBook(current.getId());
                    FontSelection selection = collection.getFontSelection(book);
                    String font = collection.getFontName(book);
                    List fonts = selection.getFonts();
                    if (selection.getChoice() == FontChoice.ALL_FONTS) {
                        fonts = config.getFonts().getNames();
                    }
                    if (!config.getFonts().contains(font) && !fonts.isEmpty()) {
                        font = (String) fonts.get(0);
                    }
                    if (getLibrary().getDisplayedCollections().size() > 1 || fonts.size() > 1) {
                        String color = getVerseStyleColor(config, index);
                        options.addFontOption(collection.getId(), font, fonts, color);
                    }
                    index++;
                }
            }
        }
    }

    private DownloadFragment getDownloadsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Downloads");
        if (fragment instanceof DownloadFragment) {
            return (DownloadFragment) fragment;
        }
        return null;
    }

    private boolean hasActionBarTitle() {
        return getSupportActionBar() != null && titleView != null;
    }

    private void showAbout() {
        showFragment(AboutFragment.newInstance(), "Fragment-About");
        setScreenType(1);
        updateActionBar();
    }

    private void notifyFullScreenChanged() {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.onFullScreenChanged();
        }
    }

    /**
     * Resource options for collections that have resources enabled; in two-pane mode the caption
     * names the collection. index counts only the collections that get an option, so a skipped
     * pane does not use up a colour.
     */
    private void addResourceOptions(ReaderSettings config, TextAppearanceOptions options) {
        if (getLibrary().hasResources()) {
            Iterator iterator = getLibrary().getDisplayedCollections().iterator();
            int index = 0;
            // In single pane only the first collection is offered
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                Bible collection = (Bible) iterator.next();
                if (collection.getResourceSettings().isEnabled()) {
                    ResourceOption option = new ResourceOption();
                    option.setCollectionId(collection.getId());
                    option.setCaption(getConfig().getLayoutMode() == DataSource.TWO_PANE
                            ? localizeFormat("Resources_Config_Caption_With_Name",
                                    collection.getNames().getText(getInterfaceLanguage().getCode()))
                            : localize("Resources_Config_Caption"));
                    option.setColor(getVerseStyleColor(config, index));
                    options.addResourceOption(option);
                    index++;
                }
            } while (getConfig().getLayoutMode() == DataSource.TWO_PANE);
        }
    }

    private FeedFragment getFeedFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Feed");
        if (fragment instanceof FeedFragment) {
            return (FeedFragment) fragment;
        }
        return null;
    }

    private boolean isAiEnabled() {
        ScriptureReader library = getLibrary();
        return library != null && library.getContentStore().isEnabled();
    }

    private void startAudio() {
        getAudioController().turnOn();
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.startAudio(false);
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Applies start and end padding by reading direction: left-to-right (1 dp, 10 dp) gives 1 dp
     * on the left and 10 dp on the right, and right-to-left swaps them. The parameter start is
     * reused to hold the right padding.
     */
    private void setTitlePadding(int start, int end) {
        boolean rightToLeft = isRightToLeft();
        int left;
        if (rightToLeft) {
            left = end;
        } else {
            left = start;
        }
        if (!rightToLeft) {
            start = end;
        }
        TextView title = this.titleView;
        if (title != null) {
            title.setPadding(left, 0, start, 0);
        }
        TextView bookView = this.bookTitleView;
        if (bookView != null) {
            bookView.setPadding(left, 0, start, 0);
        }
    }

    /**
     * Records that the question was asked before showing it, so this code does not ask again even
     * if the dialog is dismissed. OK requests the system permission with request code 0.
     */
    private void askNotificationPermission() {
        if (shouldAskNotificationPermission()) {
            DialogListener listener = new DialogListener() {
                @Override
                public void onButtonClicked(ProgressDialog dialog, DialogButton button) {
                    if (button == DialogButton.OK) {
                        new NotificationPermissionRequest(MainActivity.this).request(0);
                    }
                }
            };
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putBoolean("ask-notitification-permission", true);
            editor.apply();
            String message = localize("Notification_Please_Allow") + "\n\n";
            String text = message + getLibrary().getAppName();
            ProgressDialogSpec spec = new ProgressDialogSpec("", text);
            spec.setButtons(EnumSet.of(DialogButton.OK, DialogButton.NO_THANKS));
            spec.setListener(listener);
            showDialog(spec);
        }
    }

    private HistoryFragment getHistoryFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("History");
        if (fragment instanceof HistoryFragment) {
            return (HistoryFragment) fragment;
        }
        return null;
    }

    /**
     * The audio toggle appears on the reader only: never for picture books, always for quiz books,
     * and for other books when "audio-allow-turn-on-off" is set and the effective page (or the
     * audio book) has audio.
     */
    private boolean canToggleAudio() {
        if (getScreenType() == 50) {
            Publication book = getCurrentBook();
            if (Publication.isPictureBook(book)) {
                return false;
            }
            if (Publication.isQuizBook(book)) {
                return true;
            }
            boolean available = isAudioAvailableFor(book, getLibrary().getEffectivePage());
            if (isFeatureEnabled("audio-allow-turn-on-off") && available) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enabled: a tinted drop-down arrow on the end side (on the left for right-to-left), a
     * selectable background, and clickable. Disabled: no arrow, no background, and not clickable.
     */
    private void setSelectorEnabled(TextView view, boolean enabled) {
        view.setEnabled(enabled);
        if (enabled) {
            boolean rightToLeft = isRightToLeft();
            Drawable drawable = getTintedDrawable(app.lib.R.drawable.ic_arrow_drop_down, getToolbarTextColor());
            view.setCompoundDrawablesWithIntrinsicBounds(rightToLeft ? drawable : null, null, rightToLeft ? null : drawable, null);
            TypedValue value = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
            view.setClickable(true);
            view.setBackgroundResource(value.resourceId);
            return;
        }
        view.setClickable(false);
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        view.setBackgroundResource(0);
    }

    /**
     * Waits 4 s on the main looper. askNotificationPermission checks again when it runs, so
     * several scheduled prompts still show only one dialog.
     */
    private void scheduleNotificationPermissionPrompt() {
        if (shouldAskNotificationPermission()) {
            Runnable prompt = new Runnable() {
                @Override
                public void run() {
                    askNotificationPermission();
                }
            };
            new Handler(Looper.getMainLooper()).postDelayed(prompt, 4000L);
        }
    }

    /**
     * A notification reference in the current intent wins over a deep-link reference.
     */
    private Reference getInitialReference() {
        Reference reference = getNotificationReference(getIntent());
        if (reference == null) {
            reference = getDeepLinkReference();
        }
        if (reference != null) {
            Log.i("AB-MainActivity", "Initial reference: " + reference.format());
        }
        return reference;
    }

    /**
     * Quiz books answer from their own audio flag; other books answer from the controller.
     */
    private boolean isAudioOn() {
        if (Publication.isQuizBook(getCurrentBook())) {
            return getConfig().isQuizAudio();
        }
        return getAudioController().isOn();
    }

    /**
     * 6001 opens the timer dialog; any other id, 6000 included, opens the speed setting.
     */
    private void onAudioMenuSelected(int itemId) {
        if (itemId != 6001) {
            showAudioSpeedSetting();
            return;
        }
        showAudioTimerDialog();
    }

    private void cancelAudioTimer() {
        Runnable runnable = timerRunnable;
        if (runnable != null) {
            timerHandler.removeCallbacks(runnable);
            timerRunnable = null;
        }
    }

    /**
     * Maps a configured drawer item type to the built-in id that onNavigationItemSelected handles.
     * BOOK maps to 50, the reader branch; unknown types map to 0 and reach the extra-items
     * default.
     */
    private int getMenuIdForItem(MenuItemType type) {
        switch (type) {
            case ABOUT:
                return 402;
            case BOOK:
                return 50;
            case CHAT:
                return 314;
            case CONTENTS:
                return 100;
            case DOCUMENT:
                return 311;
            case FEED:
                return 312;
            case IMAGE:
                return 313;
            case PLANS:
                return 315;
            case SEARCH:
                return 101;
            case SETTINGS:
                return 400;
            default:
                return 0;
        }
    }

    private boolean isSearchableCollection() {
        return getLibrary().isSearchable(getLibrary().getCurrentCollection());
    }

    /**
     * Shows the pending "audio-speed" setting item. When it changes, the dialog closes, the
     * setting is applied and the speed is passed to an active session. Nothing happens when the
     * item is absent.
     */
    private void showAudioSpeedSetting() {
        SettingItem setting = getLibrary().getPendingItems().find("audio-speed");
        if (setting != null) {
            getController().prepareSettings();
            showSettingDialog(setting, new SettingsController() {
                @Override
                public void onSettingChanged(SettingItem changed) {
                    dismissDialog();
                    getController().applySetting(changed);
                    applyAudioSpeed();
                }
            });
        }
    }

    /**
     * Asks before cancelling all audio downloads; only YES acts.
     */
    private void confirmCancelDownloads() {
        String title = localize("Download_Cancel_Downloads");
        String message = localize("Download_Cancel_Downloads_Confirm");
        ProgressDialogSpec spec = new ProgressDialogSpec(title, message);
        spec.setListener(new DialogListener() {
            @Override
            public void onButtonClicked(ProgressDialog dialog, DialogButton button) {
                if (button == DialogButton.YES) {
                    getAudioDownloads().cancelAllDownloads();
                }
            }
        });
        spec.useYesNoButtons();
        showDialog(spec);
    }

    private LayoutDialogFragment findLayoutFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Layout");
        if (fragment != null) {
            return (LayoutDialogFragment) fragment;
        }
        return null;
    }

    private boolean isFullScreenBook() {
        return getCurrentBook() != null && getCurrentBook().isFullScreen();
    }

    /**
     * The current minutes are passed as the selected value. An answer that does not parse becomes
     * 0, which switches the timer off.
     */
    private void showAudioTimerDialog() {
        showChoiceDialog("Settings_Audio_Timer", getTimerLabels(), getTimerValues(), String.valueOf(getAudioTimerMinutes()),
                new SettingsController() {
                    @Override
                    public void onSettingChanged(SettingItem setting) {
                        dismissDialog();
                        int minutes = StringUtils.parseInt(setting.getValue(), 0);
                        setAudioTimer(minutes);
                    }
                });
    }

    /**
     * Clears the stored history and refreshes the history screen if it is open.
     */
    private void clearHistory() {
        getReaderApp().getHistory().clear();
        HistoryFragment fragment = getHistoryFragment();
        if (fragment != null) {
            fragment.refresh();
        }
    }

    /**
     * Returns "" rather than null, so the equals calls in startMain need no null check.
     */
    private String getNotificationAction() {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getStringExtra("notification-action");
            if (StringUtils.isNotEmpty(action)) {
                return action;
            }
        }
        return "";
    }

    private boolean isFirstRun() {
        return !getController().hasRunBefore();
    }

    private void notifyChromeShown() {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.onChromeShown();
        }
    }

    private void notifyDoubleTap() {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.onDoubleTap();
        }
    }

    /**
     * Plan id from a plan notification, or "" when absent, which startMain treats as no plan.
     */
    private String getNotificationPlan() {
        Intent intent = getIntent();
        if (intent != null) {
            String planId = intent.getStringExtra("notification-plan");
            if (StringUtils.isNotEmpty(planId)) {
                return planId;
            }
        }
        return "";
    }

    /**
     * Audio-only mode applies only to audio books, and then only when it is enabled.
     */
    private boolean isAudioOnlyMode() {
        if (Publication.isAudioBook(getCurrentBook())) {
            return isAudioOnlyEnabled();
        }
        return false;
    }

    /**
     * Contents have no current book or page: both are cleared, so getCurrentReference returns null
     * while the list is shown. Each call pushes a 51 entry holding the menu id.
     */
    private void showContentsPage(String menuId) {
        showChrome();
        stopPlayback();
        getLibrary().setCurrentChapter(null);
        getLibrary().setCurrentPage(null);
        refreshAudioBar();
        showFragment(ContentsFragment.newInstance(menuId), "Contents");
        getScreenHistory().push(51, menuId);
        updateActionBar();
        updateBackgroundColor();
    }

    /**
     * Closes the bottom panel if one was ever created, and lets the viewer close its own panels.
     */
    void closePanels() {
        ShareMenuHost manager = this.panelManager;
        if (manager != null) {
            manager.close();
        }
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.onPanelsClosed();
        }
    }

    /**
     * The drawer Layout entry needs its feature flag and something to change, either several
     * layouts or several collections.
     */
    private boolean canChangeLayoutFromMenu() {
        boolean hasOptions = getLibrary().hasMultipleLayouts();
        boolean multipleCollections = getLibrary().getCollections().size() > 1;
        return isFeatureEnabled("layout-config-change-nav-drawer-menu") && (hasOptions || multipleCollections);
    }

    /**
     * Shows the chrome again and lets the viewer adjust to leaving full screen.
     */
    @Override
    public void onChromeRequested() {
        showChrome();
        notifyFullScreenChanged();
    }

    @Override
    public void onPlanSetupChanged() {
        refreshPlanSetup();
    }

    @Override
    public void onImagePicked(String imagePath) {
        getTextOnImageController().onImageChosen(imagePath);
    }

    /**
     * Builds the note's HTML with its own StyleContext and shows it in the bottom panel for the
     * same collection.
     */
    @Override
    public void onNoteClicked(Bible collection, int index, StyleContext content) {
        HtmlBuilder builder = getController().getHtmlBuilder();
        TextNode note = content.getNote(index);
        StyleContext popupContent = new StyleContext();
        String html = builder.buildNote(collection, note, popupContent);
        getPanelManager().showPopup(html, popupContent, collection);
    }

    /**
     * Created once; the action bar height, bottom inset and fragment manager are set again on
     * every call, so callers get the current values.
     */
    public ShareMenuHost getPanelManager() {
        if (panelManager == null) {
            panelManager = new ShareMenuHost(this, getLibrary());
        }
        panelManager.setActionBarHeight(getActionBarHeight());
        panelManager.setBottomInset(getBottomInset());
        panelManager.setFragmentManager(getSupportFragmentManager());
        return panelManager;
    }

    @Override
    public void onLayoutOptionSelected(int option) {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.applyLayoutOption(option);
        }
    }

    /**
     * Starts without saved state; the deep link is parsed before startMain.
     */
    @Override
    protected void startMainFlow() {
        startWithDeepLink(null);
    }

    @Override
    public void onAudioOnlyModeChanged() {
        if (isAudioOnlyMode()) {
            refreshAudioOnlyView();
        }
    }

    @Override
    public void onOpenLink(ContentLink link) {
        switch (link.getLinkType()) {
            case LINK_TO_REFERENCE:
                handleLinkToReference(link);
                return;
            case LINK_TO_OTHER:
                handleLinkToOther(link);
                return;
            default:
                return;
        }
    }

    /**
     * The picker closes by popping the back stack, and the new collection goes to the layout
     * fragment as its pending choice. The custom title is cleared first.
     */
    @Override
    public void onBibleAdded(Bible collection) {
        layoutTitle = null;
        getSupportFragmentManager().popBackStackImmediate();
        LayoutDialogFragment fragment = findLayoutFragment();
        if (fragment != null) {
            fragment.setPendingBook(collection);
        }
        updateActionBar();
    }

    /**
     * A popup reference opens only when its collection holds the book. The popup closes, the
     * collection becomes current if needed, and the chapter opens without being marked as from a
     * link.
     */
    @Override
    public void onPopupReferenceClicked(Bible collection, Reference reference) {
        ScriptureReader library = getLibrary();
        Publication book;
        if (collection != null) {
            book = collection.getBook(reference.getBookId());
        } else {
            book = null;
        }
        if (book != null) {
            getPanelManager().close();
            if (collection != library.getCurrentCollection()) {
                getLibrary().setCurrentCollection(collection);
            }
            prepareBook(book);
            showChapterAtReference(collection, book, reference, false);
        }
    }

    @Override
    public void setScreenType(int screenType) {
        super.setScreenType(screenType);
    }

    /**
     * History links open in a popup for the current collection; an index with no link does
     * nothing.
     */
    @Override
    public void onHistoryLinkClicked(int index, int verse) {
        HistoryLink link = getController().getHistoryLink(index);
        if (link != null) {
            HtmlBuilder builder = getController().getHtmlBuilder();
            StyleContext content = new StyleContext();
            String html = builder.buildHistoryLink(link, content);
            getPanelManager().showPopup(html, content, getLibrary().getCurrentCollection());
        }
    }

    @Override
    public void refreshSelection() {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.refreshSelection();
        }
    }

    @Override
    public boolean isAudioTimerActive() {
        return getAudioRemainingMillis() > 0L;
    }

    @Override
    public void onContentsRequested() {
        showChrome();
        openContents();
    }

    /**
     * Hides the keyboard, then lets the viewer act on its audio button once the controller reports
     * ready.
     */
    @Override
    public void onAudioReady() {
        hideKeyboard();
        if (getAudioController().isReady()) {
            AudioPlayerFragment viewer = getBookViewer();
            if (viewer != null) {
                viewer.onAudioButtonPressed();
            }
        }
    }

    /**
     * An image tapped in a page opens with true as the second argument, while drawer items and
     * links pass false.
     */
    @Override
    public void onImageClicked(int index, StyleContext content) {
        showImage(content.getImagePath(index), true);
    }

    /**
     * Opens a reference link in the reader or in a popup. The collection is the one named; else
     * the current one if it has the book; else the first in the library that does. Nothing happens
     * when no book or chapter is found, or when the chapter must be downloaded first. Source 0
     * reads "scripture-refs-display", source 1 reads "scripture-refs-display-from-popup", and any
     * other value (plans and quizzes pass 2) means the viewer. In the viewer, a different
     * collection is shown alone in single pane.
     */
    @Override
    public void onReferenceLinkClicked(Bible currentCollection, Reference reference, int source) {
        ScriptureReader library = getLibrary();
        if (reference != null) {
            String bookId = reference.getBookId();
            boolean hasCollection = reference.hasCollection();
            Publication book = null;
            Bible collection;
            if (hasCollection) {
                collection = library.getCollection(reference.getCollectionId());
            } else {
                collection = null;
            }
            if (collection == null && reference.hasBook()) {
                if (currentCollection == null || !currentCollection.hasBook(bookId)) {
                    Iterator iterator = library.getCollections().iterator();
                    while (iterator.hasNext()) {
                        Bible other = (Bible) iterator.next();
                        if (other.hasBook(bookId)) {
                            collection = other;
                            break;
                        }
                    }
                } else {
                    collection = currentCollection;
                }
            }
            if (collection != null) {
                book = collection.getBook(bookId);
            }
            if (book != null) {
                prepareBook(book);
                if (book.hasChapter(reference.getChapter()) && !tryShowDownloadPrompt(currentCollection, collection,
                        book, book.getChapter(reference.getChapter()), reference, source)) {
                    getController().onLinkFollowed(collection, book, reference.getChapter());
                    String display = source != 0
                            ? (source != 1 ? "viewer" : getConfig().getFeatures().getString("scripture-refs-display-from-popup"))
                            : getConfig().getFeatures().getString("scripture-refs-display");
                    if (display.equals("viewer")) {
                        if (collection != library.getCurrentCollection()) {
                            getConfig().setLayoutMode(DataSource.SINGLE_PANE);
                            library.getDisplayedCollections().clear();
                            library.getDisplayedCollections().add(collection);
                        }
                        getPanelManager().close();
                        showChapterAtReference(collection, book, reference, false);
                        return;
                    }
                    HtmlBuilder builder = getController().getHtmlBuilder();
                    // Popup mode is set before building; the popup's HTML and style context go to
                    // the bottom panel.
                    builder.setPopupMode(true);
                    StyleContext content = new StyleContext();
                    String html = builder.buildReferencePopup(collection, reference, content);
                    getPanelManager().showPopup(html, content, collection);
                }
            }
        }
    }

    /**
     * Pending user data is written before the account page opens.
     */
    @Override
    protected void showAccountPage() {
        getController().flushUserData();
        super.showAccountPage();
    }

    @Override
    public void showPlanStartDate(Plan plan) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        PlanStartDateDialog.newInstance(plan.getId()).show(transaction, "Plan_Setup_Start_Date");
    }

    @Override
    public void onPlanSelected(String planId) {
        openPlanDay(planId, -1);
    }

    /**
     * Another book opens through showChapter, with verse 0 becoming ""; the current book goes
     * through onChapterRangeSelected.
     */
    @Override
    public void onSelectRange(Publication book, int chapterNumber, int verse) {
        if (book != null && book != getLibrary().getCurrentChapter()) {
            String verseText = verse > 0 ? Integer.toString(verse) : "";
            showChapter(getLibrary().getCurrentCollection(), book, chapterNumber, verseText, false);
            return;
        }
        onChapterRangeSelected(chapterNumber, verse);
    }

    @Override
    public void onAudioSpeedRequested() {
        showAudioSpeedSetting();
    }

    /**
     * Back handling, where the first match wins: an open popup, the drawer, a contents list over
     * another, the fragment back stack, then per-screen cases (resources, settings, screen 5
     * titled "Security_Calculator", text-on-image or a plan with no reader under it, downloads in
     * selection mode). If none handled it and the screen on show is the top of the screen history,
     * restorePreviousScreen reopens the one before and back counts as handled; otherwise false is
     * returned.
     */
    @Override
    protected boolean handleBackPressed() {
        int screen = getScreenType();
        boolean handled;
        if (isPopupShowing()) {
            closePanels();
            handled = true;
        } else if (isDrawerOpen()) {
            closeDrawer();
            handled = true;
        } else if (screen == 51 && isContentsOverContents()) {
            // A contents list opened from another (More): back returns to the one before, as up does
            goBackToContents();
            handled = true;
        } else {
            boolean backStack = hasBackStack();
            handled = false;
            if (backStack) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (!fragmentManager.isStateSaved()) {
                    // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the root entry named by
                    // getBackStackRootName and every entry above it are popped.
                    fragmentManager.popBackStackImmediate(getBackStackRootName(), 1);
                    onBackStackCleared();
                    // Screen type 0 makes updateActionBar resolve the type from the fragment now
                    // on show.
                    setScreenType(0);
                    updateActionBar();
                    handled = true;
                }
            } else if (screen == 91) {
                // Not marked as handled, so the code below still runs after the reload.
                onResourcesBack();
            } else if (screen == 3) {
                onSettingsClosed();
            } else if (screen == 5) {
                moveTaskToBack(true);
                handled = true;
            } else if (screen == 75) {
                // With no reader underneath, the text-on-image screen is replaced by the current
                // reference opened in the reader.
                if (!hasBookViewer()) {
                    removeMainFragment();
                    applyCurrentReference(true);
                    handled = true;
                }
            } else if (screen == 81) {
                // Likewise for a plan opened at start-up from a notification: the reader opens in
                // its place.
                if (!hasBookViewer()) {
                    removeMainFragment();
                    showInitialBookViewer();
                    handled = true;
                }
            } else if (screen == 71) {
                DownloadFragment fragment = getDownloadsFragment();
                if (fragment != null) {
                    DownloadQueue selection = fragment.getQueue();
                    // Back first leaves selection mode; with nothing selected, it falls through.
                    if (selection != null && selection.hasSelection()) {
                        fragment.exitSelection();
                        updateActionBar();
                        handled = true;
                    }
                }
            }
        }
        if (!handled) {
            refreshAudioBar();
            onBackHandled();
            if (screen == getScreenHistory().getCurrentType()) {
                restorePreviousScreen();
                return true;
            }
        }
        return handled;
    }

    @Override
    public void onSearchMatchSelected(SearchMatch match, String text) {
        getLibrary().setCurrentVerse("");
        if (match != null) {
            AudioPlayerFragment viewer = getBookViewer();
            if (viewer != null) {
                viewer.showSearchMatch(match, text);
            }
        }
    }

    /**
     * Prepares the book in the current collection and the book with the same id in each displayed
     * collection, so every pane has its copy ready.
     */
    public void prepareBook(Publication book) {
        if (book != null) {
            getController().prepareBook(getLibrary().getCurrentCollection(), book);
            String bookId = book.getId();
            for (Bible collection : (List<Bible>) getLibrary().getDisplayedCollections()) {
                Publication other = collection.getBook(bookId);
                if (other != null) {
                    getController().prepareBook(collection, other);
                }
            }
        }
    }

    protected void showSnackbar(String message, int duration) {
        Snackbar.make(rootView, message, duration).show();
    }

    @Override
    public void onSearchResultFound(SearchResult result) {
        SearchFragment fragment = findSearchFragment();
        if (fragment != null) {
            fragment.addResult(result);
        }
    }

    @Override
    public void onLookupRequested(LookupRequest request) {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.lookup(request);
        }
    }

    @Override
    public void enterFullScreen() {
        hideChrome();
        notifyFullScreenChanged();
    }

    /**
     * Opens only when the configured layouts can change.
     */
    @Override
    public void showLayout() {
        if (getConfig().getLayouts().canChange()) {
            layoutTitle = null;
            showFragment(LayoutDialogFragment.newInstance(getLibrary()), "Layout");
            setScreenType(52);
            updateActionBar();
        }
    }

    /**
     * Routes selection and share menu actions. 6000 and 6001 are audio options; 100–102 go to the
     * viewer; 200–203 go to text-on-image when it is open, else to contents; 5001–5004 copy,
     * share, turn into an image and highlight the viewer's selection.
     */
    @Override
    public void onMenuItemSelected(int action) {
        if (action == 6000 || action == 6001) {
            onAudioMenuSelected(action);
            return;
        }
        switch (action) {
            case 100:
            case 101:
            case 102: {
                AudioPlayerFragment viewer = getBookViewer();
                if (viewer != null) {
                    viewer.onMenuAction(action);
                }
                break;
            }
            case 200:
            case 201:
            case 202:
            case 203: {
                TextOnImageFragment fragment = getTextOnImageFragment();
                if (fragment != null) {
                    fragment.onAction(action);
                    return;
                }
                ContentsFragment contents = getContentsFragment();
                if (contents != null) {
                    contents.onShareMenuItem(action);
                    return;
                }
                break;
            }
            case 5001: {
                AudioPlayerFragment viewer = getBookViewer();
                if (viewer != null) {
                    viewer.copySelection();
                    return;
                }
                break;
            }
            case 5002: {
                AudioPlayerFragment viewer = getBookViewer();
                if (viewer != null) {
                    viewer.shareSelection();
                    return;
                }
                break;
            }
            case 5003: {
                AudioPlayerFragment viewer = getBookViewer();
                if (viewer != null) {
                    viewer.createTextOnImage();
                    return;
                }
                break;
            }
            case 5004: {
                AudioPlayerFragment viewer = getBookViewer();
                if (viewer != null) {
                    viewer.highlightSelection();
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * savedState is dropped, so after a fresh load startMain builds the first screen itself.
     */
    @Override
    protected void onLibraryLoaded() {
        loadingLibrary = false;
        savedState = null;
        checkAccessAndStart();
    }

    @Override
    public void onLinkRequested(String link, int type) {
        openLink(link, type);
    }

    /**
     * The plan progress is set before opening, so showChapter sees an active plan and draws the
     * pages again. References open with source 2, which always means the viewer. A reading without
     * a reference opens itself.
     */
    @Override
    public void onPlanReadingSelected(Plan plan, PlanItem reading) {
        getLibrary().clearTextSelection();
        getLibrary().setPlanProgress(new PlanProgress(plan, reading));
        if (reading.hasReference()) {
            Reference reference = reading.getReference();
            onReferenceLinkClicked(getLibrary().getCurrentCollection(), reference, 2);
            return;
        }
        reading.open();
    }

    @Override
    public void hideKeyboard() {
        super.hideKeyboard();
    }

    public void showTextOnImage(Reference reference, String text, String title, app.model2.PassageRange selection) {
        showChrome();
        getTextOnImageController().startWithSelection(reference, text, title, selection);
    }

    @Override
    public void onCrossReferenceClicked(Bible collection, int index, StyleContext content) {
        HtmlBuilder builder = getController().getHtmlBuilder();
        ContentNode crossReference = content.getCrossReference(index);
        StyleContext popupContent = new StyleContext();
        String html = builder.buildCrossReference(collection, crossReference, popupContent);
        getPanelManager().showPopup(html, popupContent, collection);
    }

    /**
     * Opens a reference. A collection other than the current one becomes the single pane, with its
     * layout entries rebuilt around it as the main entry. A reference without a book opens the
     * collection's first book; an unknown collection or book does nothing.
     */
    public void goToReference(Reference reference) {
        ScriptureReader library = getLibrary();
        Bible collection = library.getCollection(reference.getCollectionId());
        if (collection != null) {
            Publication book;
            if (reference.hasBook()) {
                book = collection.getBook(reference.getBookId());
            } else {
                book = collection.getFirstBook();
            }
            if (book != null) {
                if (collection != library.getCurrentCollection()) {
                    ReaderSettings config = library.getSettings();
                    DataSource mode = DataSource.SINGLE_PANE;
                    config.setLayoutMode(mode);
                    ReaderState layout = library.getSettings().getLayoutSettings().findLayout(mode);
                    layout.getEntries().clear();
                    layout.getEntries().addMainEntry(collection.getId());
                    library.applyLayout();
                }
                showChapterAtReference(collection, book, reference, false);
            }
        }
    }

    /**
     * A completed plan returns to the plan list; otherwise the day in the progress opens.
     */
    @Override
    public void onPlanProgressSelected(PlanProgress progress) {
        if (progress != null) {
            if (progress.getPlan().getState() == PlanState.COMPLETED) {
                openPlans();
                return;
            }
            openPlanDay(progress.getPlan().getId(), progress.getDay().getDayNumber());
        }
    }

    /**
     * Refreshes the reader titles for the displayed book and the current page.
     */
    @Override
    public void onBookDisplayed(Publication book) {
        if (book != null) {
            updateTitles(book, getLibrary() != null ? getLibrary().getCurrentPage() : null);
        }
    }

    public void openPlanDay(String planId, int day) {
        openPlan(planId, day);
    }

    /**
     * Plan setup (82) is not pushed onto the screen history.
     */
    @Override
    public void showPlanSetup(Plan plan) {
        showFragment(PlanSetupFragment.newInstance(plan.getId()), "Plan_Setup");
        setScreenType(82);
        updateActionBar();
    }

    @Override
    public void refreshText() {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.refreshText();
        }
    }

    /**
     * Toolbar home or up. With the drawer icon, it opens the drawer when one is shown. With the up
     * arrow, the layout screen asks, leaves or commits. Otherwise, when the screen on show is the
     * top history entry, the history is searched downward from the entry below it for a screen to
     * restore. From the reader it then falls back to the contents, and finally to navigateBack.
     */
    public void onHomePressed() {
        int screen = getScreenType();
        if (getDrawerToggle().isDrawerIndicatorEnabled()) {
            if (hasDrawer() && isDrawerIndicatorShown()) {
                openDrawer();
                return;
            }
        } else {
            Publication book = getLibrary().getCurrentChapter();
            boolean layoutVisible = isLayoutVisible();
            boolean done;
            LayoutDialogFragment layoutFragment;
            boolean handled;
            if (layoutVisible && (layoutFragment = findLayoutFragment()) != null) {
                if (layoutFragment.hasPendingChanges()) {
                    confirmApplyLayoutChanges();
                } else if (hasBookViewer()) {
                    navigateBack();
                } else {
                    layoutFragment.commitMode();
                }
                handled = true;
            } else {
                handled = false;
            }
            if (!handled && screen == getScreenHistory().getCurrentType()) {
                // Walk back through the screen history to the nearest screen that can be restored
                for (int i = getScreenHistory().size() - 2; !handled && i >= 0; i--) {
                    // Example: with history 51, 53, 50 on the reader, a book with a song list
                    // stops at 53 and reopens the songs; without one, 53 is skipped and 51 returns
                    // to the contents. Types not listed are skipped.
                    HistoryItem item = getScreenHistory().get(i);
                    if (item != null) {
                        switch (item.getType()) {
                            case 9:
                                getScreenHistory().restore(item);
                                showFeed(item.getData());
                                break;
                            case 51:
                                goBackToContents();
                                break;
                            case 53:
                                if (!Publication.hasSongList(book)) {
                                    continue;
                                }
                                getScreenHistory().restore(item);
                                showSongs(book);
                                break;
                            case 80:
                                getScreenHistory().restore(item);
                                openPlans();
                                break;
                            case 81:
                                getScreenHistory().restore(item);
                                openPlanFromHistory(item);
                                break;
                            default:
                                continue;
                        }
                        handled = true;
                    }
                }
                if (!handled && screen == 50 && getLibrary().hasContents()) {
                    goBackToContents();
                    done = true;
                } else {
                    done = handled;
                }
            } else {
                done = handled;
            }
            if (!done) {
                navigateBack();
            }
        }
    }

    @Override
    public void onShareAsImage(Reference reference, String text, String title) {
        showChrome();
        getTextOnImageController().startWithReference(reference, text, title);
    }

    @Override
    public void onFragmentAttached(AppFragment fragment) {}

    /**
     * Pending transactions run first, so onSearchRequested finds the new search fragment; without
     * it, the search would report 0 found.
     */
    @Override
    public void showSearchFor(String text) {
        showFragment(SearchFragment.newInstance(text), "Search");
        updateActionBar();
        getSupportFragmentManager().executePendingTransactions();
        onSearchRequested(text);
    }

    @Override
    public boolean onCollectionSelected(Bible collection, boolean selected) {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            return viewer.selectCollection(collection, selected);
        }
        return false;
    }

    /**
     * The layout screen stays type 52, and the picker's title is this fixed text until
     * onBibleAdded clears it.
     */
    @Override
    public void onAddBible() {
        layoutTitle = "Select Language";
        showFragment(LandaTroPickerFragment.newInstance(), "Layout_Add_Bible");
        updateActionBar();
    }

    @Override
    protected void onColorThemeChanged() {
        setupToolbar();
        updateActionBar();
        refreshColors();
    }

    @Override
    public void onRestartRequested() {
        restartApp();
    }

    @Override
    public int getContentContainerId() {
        return R.id.content_frame;
    }

    @Override
    public String getAudioTimerLabel() {
        return formatAudioTimer();
    }

    /**
     * Counterpart of saveState. Missing or zero sizes keep the config defaults, the line height is
     * read only when its slider is on, and the theme is applied even when none was saved. Saved
     * fonts are restored for each collection and each SELECTED_FONTS book. Quiz audio defaults to
     * on.
     */
    public void loadSavedSettings() {
        SharedPreferences preferences = getPreferences();
        ReaderSettings config = getConfig();
        int fontSize = preferences.getInt("font-size", 0);
        if (fontSize > 0) {
            config.setFontSize(fontSize);
        }
        int contentsFontSize = preferences.getInt("contents-font-size", 0);
        if (contentsFontSize > 0) {
            config.setContentsFontSize(contentsFontSize);
        }
        int feedFontSize = preferences.getInt("feed-font-size", 0);
        if (feedFontSize > 0) {
            config.setFeedFontSize(feedFontSize);
        }
        if (isFeatureEnabled("text-line-height-slider")) {
            int lineHeight = preferences.getInt("line-height", 0);
            if (lineHeight > 0) {
                config.setLineHeight(lineHeight);
            }
        }
        String colorTheme = preferences.getString("color-theme", "");
        if (StringUtils.isNotEmpty(colorTheme)) {
            config.setColorTheme(colorTheme);
        }
        config.applyColorTheme();
        for (Bible collection : (List<Bible>) getLibrary().getCollections()) {
            String font = preferences.getString("font-" + collection.getId(), "");
            if (StringUtils.isNotEmpty(font)) {
                collection.getFontList().setName(font);
            }
            List books = collection.getBooks();
            for (Object item : books) {
                Publication book = (Publication) item;
                FontSelection selection = book.getFontSelection();
                if (selection.getChoice() == FontChoice.SELECTED_FONTS) {
                    String bookFont = preferences.getString("font-" + collection.getId() + "-" + book.getId(), "");
                    if (StringUtils.isNotEmpty(bookFont)) {
                        selection.setFontName(bookFont);
                    }
                }
            }
        }
        config.setQuizAudio(preferences.getBoolean("quiz-audio", true));
        getController().loadSettings();
    }

    /**
     * Moves to a chapter of the current book, optionally at a verse. Audio pauses and AIManager
     * threads stop first. The viewer is reused only on the reader screen showing this book id; it
     * is refreshed only when the chapter changed, and scrolled when verse > 0. Otherwise a new
     * viewer replaces the frame. With audio on, playback starts again, from the verse in
     * audio-only mode. The log line reads e.g. "GEN 3:16".
     */
    @Override
    public void onChapterRangeSelected(int chapterNumber, int verse) {
        boolean chapterChanged = true;
        changingChapter = true;
        String bookId = getCurrentBook().getId();
        String reference = bookId + " " + chapterNumber;
        Log.i("AB-MainActivity", "Reference Selected: " + (verse > 0 ? reference + ":" + verse : reference));
        Chapter chapter = getCurrentBook().getChapter(chapterNumber);
        if (chapter == getLibrary().getCurrentPage()) {
            chapterChanged = false;
        }
        pauseAudioIfPlaying();
        stopAiThreads();
        getLibrary().setCurrentPage(chapter);
        String verseText = verse > 0 ? Integer.toString(verse) : "";
        getLibrary().setCurrentVerse(verseText);
        AudioPlayerFragment viewer = null;
        AudioPlayerFragment current;
        if (getScreenType() == 50) {
            current = getBookViewer();
        } else {
            current = null;
        }
        if (current != null && current.getBookId().equals(bookId)) {
            if (chapterChanged) {
                current.refreshChapter();
            }
            if (verse > 0) {
                current.scrollToVerse(verse);
            }
            viewer = current;
        }
        if (viewer == null) {
            viewer = AudioPlayerFragment.newInstance(bookId);
            showFragment(viewer, "BookViewer");
            viewer.refreshChapter();
        }
        setScreenType(50);
        updateActionBar();
        saveState();
        if (getAudioController().isOn()) {
            startAudio();
            if (getCurrentBook().isAudioOnlyMode()) {
                viewer.playFromVerse(verse);
            }
        } else {
            updateAudioBar();
        }
        addToHistory();
        scheduleNotificationPermissionPrompt();
        changingChapter = false;
    }

    /** The chapter opens in the viewer, which plays its audio from the start (audio is on). */
    private void playChapter(Publication book, Chapter chapter) {
        // A chapter in another book opens that book first, and pending transactions run so that
        // the call below finds the new viewer.
        if (book != getCurrentBook()) {
            onSelectRange(book, chapter.getNumber(), 0);
            getSupportFragmentManager().executePendingTransactions();
        }
        onChapterRangeSelected(chapter.getNumber(), 0);
    }

    /**
     * 1 when the current collection reads right to left, otherwise 0.
     */
    @Override
    protected int getTextDirection() {
        Bible collection = getLibrary().getCurrentCollection();
        return collection != null && collection.isRightToLeft() ? 1 : 0;
    }

    @Override
    public void onBookmarkRequested(Reference reference) {
        getAnnotationController().addBookmark(reference);
    }

    /**
     * Search items also need a library that has search.
     */
    @Override
    protected boolean isMenuItemAvailable(MenuItemDef item) {
        boolean available = super.isMenuItemAvailable(item);
        if (available && item.getType() == MenuItemType.SEARCH) {
            return getLibrary().hasSearch();
        }
        return available;
    }

    /**
     * The search screen is told only once the library no longer marks a search as running.
     */
    @Override
    public void onSearchFinished() {
        if (!getLibrary().isSearchRunning()) {
            SearchFragment fragment = findSearchFragment();
            if (fragment != null) {
                fragment.onSearchStopped();
            }
        }
    }

    @Override
    public void onBookChosen(DataSource mode, int index, Bible collection) {
        LayoutDialogFragment fragment = findLayoutFragment();
        if (fragment != null) {
            fragment.setBookInPane(mode, index, collection);
        }
    }

    /**
     * Opens the chooser for one pane, with this activity as its listener.
     */
    @Override
    public void onModeBookSet(DataSource mode, int index, Bible collection) {
        LayoutChooserDialog dialog = LayoutChooserDialog.newInstance(mode, index, collection);
        dialog.setBookLibrary(getLibrary());
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager().beginTransaction(), "Layout_Selector");
    }

    @Override
    public void onSelectionChanged(Publication book, Chapter chapter) {
        updateTitles(book, chapter);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onAnnotationUpdated(Annotation annotation) {
        getAnnotationController().onAnnotationUpdated(annotation);
    }

    @Override
    public void onReferenceSelected(Reference reference) {
        goToReference(reference);
    }

    /**
     * Runs the search of the search screen on a thread of its own (search.SearchRunner over the
     * collection with text, with the screen's options); each hit goes to the results as it is
     * found. An empty query is not searched: "0 found".
     */
    @Override
    public void onSearchRequested(String text) {
        final ScriptureReader library = getLibrary();
        SearchFragment fragment = findSearchFragment();
        // The previous search's results are reset before the empty check, so an empty query clears
        // them too.
        library.resetSearch();
        if (StringUtils.isEmpty(text) || fragment == null) {
            showSnackbar(String.format(localize("Search_Number_Found"), 0), Snackbar.LENGTH_LONG);
            return;
        }
        library.setSearchOptions(new options.SearchOptions(text, fragment.isWholeWords(), fragment.isMatchAccents()));
        // The captured value ties every later callback to this run.
        final int generation = ++searchGeneration;
        library.setSearchRunning(true);
        getSearchState().setTitle(localize("Search_Searching"));
        onSearchStarted();
        final search.SearchRunner runner = new search.SearchRunner(new search.SearchListener() {
            public void onParagraph(Bible collection, Publication book, Chapter chapter) {
            }

            // When the runner reaches a book without content, the book is loaded on the search
            // thread.
            public void onVerse(Bible collection, Publication book) {
                if (!book.hasContent()) {
                    getReaderApp().getDataSource().loadBook(collection, book);
                }
            }

            public void onResult(final app.publication.ResultSnippet snippet) {
                if (snippet != null) {
                    // Results are added on the UI thread, and only while this run is still the
                    // latest.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (generation != searchGeneration) {
                                return;
                            }
                            SearchResult result = new SearchResult(snippet.getReference(), snippet.getText());
                            library.getSearchResults().add(result);
                            onSearchResultFound(result);
                        }
                    });
                }
            }

            public app.booklist.BookContent getCurrentDocument() {
                return new app.booklist.BookContent(library.findBookWithContent());
            }
        });
        runner.setBook(library);
        // The runner works on a plain thread. Its end is posted to the UI thread and ignored after
        // a newer search or a cancel, so it cannot clear the running flag of another run.
        new Thread(new Runnable() {
            public void run() {
                runner.search();
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (generation != searchGeneration) {
                            return;
                        }
                        library.setSearchRunning(false);
                        onSearchFinished();
                        updateActionBar();
                    }
                });
            }
        }).start();
    }

    /**
     * A result without a collection id is looked up in the current collection; the chapter opens
     * at the result's verse, marked as from a link.
     */
    @Override
    public void onSearchResultSelected(int index) {
        Reference reference = ((SearchResult) getLibrary().getSearchResults().get(index)).getReference();
        Bible collection = reference.hasCollection() ? getLibrary().getCollection(reference.getCollectionId())
                : getLibrary().getCurrentCollection();
        Publication book = collection != null ? collection.getBook(reference.getBookId()) : null;
        setScreenType(50);
        showChapter(collection, book, reference.getChapter(), reference.getVerseText(), true);
    }

    @Override
    public void onAnnotationDeleted(Annotation annotation) {
        getAnnotationController().onAnnotationDeleted(annotation);
    }

    /**
     * Negative positions are stored as 0; an empty menu id stores nothing.
     */
    @Override
    public void onSaveScroll(String menuId, int position) {
        if (StringUtils.isNotEmpty(menuId)) {
            contentsScrollPositions.put(menuId, Math.max(0, position));
        }
    }

    /**
     * The layout chooser has finished. Without apply and with a reader open, it just goes back.
     * Otherwise the layout is applied, each displayed collection is prepared, and the reader
     * reopens in the first pane: the same book id if it exists there, else the first scripture
     * book for a scripture id, else the first book. It opens at the same chapter number if
     * present, else the first chapter. With no reader, the frame's fragment is replaced by the
     * contents or the default view.
     */
    @Override
    public void onModeChanged(boolean apply) {
        if (!apply && hasBookViewer()) {
            navigateBack();
            return;
        }
        getLibrary().applyLayout();
        for (Bible collection : (List<Bible>) getLibrary().getDisplayedCollections()) {
            getController().prepareCollection(collection);
        }
        if (hasBookViewer()) {
            Publication current = getLibrary().getCurrentChapter();
            if (current != null) {
                Bible collection = (Bible) getLibrary().getDisplayedCollections().get(0);
                String bookId = current.getId();
                Publication book = collection.getBook(bookId);
                if (book == null) {
                    if (BookIds.isScriptureBook(bookId)) {
                        book = collection.getFirstScriptureBook();
                    }
                    if (book == null) {
                        book = collection.getFirstBook();
                    }
                }
                getLibrary().setCurrentChapter(book);
                prepareBook(book);
                Chapter chapter = getLibrary().getCurrentPage();
                int chapterNumber;
                if (chapter != null) {
                    chapterNumber = chapter.getNumber();
                } else {
                    chapterNumber = book.getFirstChapterNumber();
                }
                showChapter(collection, book, !book.hasChapter(chapterNumber) ? book.getFirstChapterNumber() : chapterNumber,
                        "", false);
            }
            return;
        }
        removeMainFragment();
        if (hasContents()) {
            showContentsOnStart();
        } else {
            openDefaultView();
        }
        updateActionBar();
    }

    @Override
    public void onChangesApplied() {
        onDownloadsChanged();
    }

    @Override
    public void onBookSelected(Bible collection) {
        onCollectionSelected(collection, true);
    }

    @Override
    public void onDismissed() {
        updateActionBar();
    }

    @Override
    public void onBookRemoved(Bible collection) {
        LayoutDialogFragment fragment = findLayoutFragment();
        if (fragment != null) {
            fragment.refreshSelection(collection);
        }
    }

    @Override
    public void onExternalLinkClicked(String link) {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.openLink(link, false);
        }
    }

    @Override
    public void showPopup(String text, FootnotePopup.Kind kind, boolean centered) {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.showPopup(text, kind, centered);
        }
    }

    @Override
    public void onEditText(Bible collection, Publication book, String text, String reference) {
        getTextOnImageController().startWithText(collection, book, text, reference);
    }

    @Override
    public void onAnnotationSelected(Annotation annotation) {
        showChrome();
        getAnnotationController().open(annotation);
    }

    @Override
    public void onDownloadsChanged() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Panels close first, then the chosen collection's resource settings open.
     */
    @Override
    public void onResourceOptionSelected(ResourceOption option) {
        closePanels();
        selectResource(getLibrary().findCollection(option.getCollectionId()));
    }

    @Override
    public void onSearchStarted() {
        setScreenType(2);
        updateActionBar();
    }

    /**
     * Incrementing the generation makes the running search's late results and its end be ignored;
     * the thread itself runs on to its end.
     */
    @Override
    public void onSearchCancelled() {
        searchGeneration++;
        getLibrary().setSearchRunning(false);
        SearchFragment fragment = findSearchFragment();
        if (fragment != null) {
            fragment.cancel();
        }
    }

    @Override
    public void onItemSelected(int index) {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.onItemSelected(index);
        }
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        return onNavigationItemSelected(item);
    }

    // The pages (BookPageFragment), song list, annotations and song tabs report here; each goes to the viewer's handler above.
    public void onScreenTap() { onViewerTouched(); }
    public void onScreenDoubleTap() { onDoubleTap(); }
    public void onPageLoaded() { updateAudioBar(); }
    public void onPageLoadedCallback() { if (getDrawerToggle() != null) updateActionBar(); } // a rotation: the start sets it up
    /**
     * Each scroll writes the current reference into the top history entry before the viewer
     * follows.
     */
    public void onScrollPositionChanged(search.ScrollPosition position, String collectionId) {
        updateHistoryItem();
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.followScrollPosition(position, collectionId);
        }
    }
    public void onFontSizeChanged() { onTextSizeChanged(getConfig().getFontSize()); }
    /**
     * Reopens the current chapter at the given verse, marked as from a link; a current page must
     * be set.
     */
    public void onVerseSelected(String verse) {
        showChapter(getLibrary().getCurrentCollection(), getCurrentBook(), getLibrary().getCurrentPage().getNumber(), verse, true);
    }
    public void onSelectionChanged(int paneIndex) { refreshSelection(); }
    public void onSelectionMenuClosed() { refreshSelection(); }
    public void onSelectionCleared() { getLibrary().clearTextSelection(); }
    public void onTextOnImage(Reference reference, String text, String title) { onShareAsImage(reference, text, title); }
    public void onSearch(String text) { showSearchFor(text); }
    /**
     * Rebuilds the options menu and refreshes the selection; returns true whatever the input.
     */
    public boolean updateSelectionMenu(Bible book, boolean hasBookmark) { supportInvalidateOptionsMenu(); refreshSelection(); return true; }
    public void onHighlightColorChanged(int color) { refreshSelection(); }
    public void onAddNote(Bible book, Publication element, Chapter page, search.SelectedElementList selection) { showChrome(); getAnnotationController().addNote(book, element, page, selection); }
    /**
     * Endnotes are built from the page's notes list, as in onNoteClicked, and shown in the bottom
     * panel.
     */
    public void onEndnoteClicked(Bible book, int index, StyleContext content) {
        StyleContext popupContent = new StyleContext();
        getPanelManager().showPopup(getController().getHtmlBuilder().buildNote(book, content.getNote(index), popupContent), popupContent, book);
    }
    public void onIllustrationClicked(int index, StyleContext content) { onImageClicked(index, content); }
    public void onNoteClicked(Annotation annotation) { onAnnotationSelected(annotation); }
    public void onEditAnnotation(Annotation annotation) { getAnnotationController().editNote(annotation); }
    public void onOpenNote(Reference reference) { goToReference(reference); }
    public void showContents() { openContents(); }
    /** A quiz (Next Quiz) opens in the viewer: a popup does not show one. */
    public void goToReference(Bible book, Reference reference, int source) {
        // Source 2 sends the link to the viewer whatever the display settings say.
        onReferenceLinkClicked(book, reference, book != null && Publication.isQuiz(book.getBook(reference.getBookId())) ? 2 : source);
    }
    public void onReferenceSelected(Bible book, Reference reference, int source) { onReferenceLinkClicked(book, reference, source); }
    public void goToReferenceAt(int index, int source) { goToReference(getLibrary().getCurrentPage().getStyleContext().getReference(index)); }
    public void goBack() { getOnBackPressedDispatcher().onBackPressed(); }
    public void showPlan(PlanProgress progress) { onPlanProgressSelected(progress); }
    public void onViewerButtonClicked() { showLayout(); }
    /**
     * Song numbers are chapter numbers of the current book; the song opens as from a link.
     */
    public void onSongSelected(app.publication.Song song) {
        showChapter(getLibrary().getCurrentCollection(), getCurrentBook(), song.getNumber(), "", true);
    }
    /**
     * Queued with DownloadManager, with a notification shown during the download and after it
     * completes.
     */
    public void downloadVideo(media.VideoItem video) {
        getDownloadManager().enqueue(new DownloadManager.Request(Uri.parse(video.getUrl()))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED));
    }
    /**
     * One clip player at a time; the previous one is released before a new clip starts.
     */
    private app.audio.AudioPlayer clipPlayer;
    /**
     * If the clip opens neither as an asset nor as a file, the completion listener runs at once,
     * so callers carry on as if it had played.
     */
    public void playAudio(String audioFile, app.audio.AudioPlayer.OnCompletionListener listener, boolean showPlayer) {
        if (clipPlayer != null) {
            clipPlayer.release();
        }
        clipPlayer = new app.audio.AudioPlayer(this);
        clipPlayer.setOnCompletionListener(listener);
        // Quiz sounds and page clips are files of the app's assets.
        if (clipPlayer.openAsset(getAssets(), audioFile) || clipPlayer.openFile(this, audioFile)) {
            clipPlayer.play();
        } else if (listener != null) {
            listener.onCompletion(clipPlayer);
        }
        if (showPlayer) {
            updateAudioBar();
        }
    }

    @Override
    public void onShowContents() {
        openContents();
    }

    /**
     * Sets the toolbar title for the screen type, resolving it first when it is 0, and rebuilds
     * the options menu. The drawer menu is rebuilt even when there is no action bar or title view
     * yet.
     */
    @Override
    protected void updateActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (hasActionBarTitle() && actionBar != null) {
            updateToolbarLayout();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            titleWidth = 0;
            actionBar.setIcon(android.R.color.transparent);
            if (getScreenType() == 0) {
                resolveScreenType();
            }
            String language = getInterfaceLanguage().getCode();
            int screen = getScreenType();
            switch (screen) {
                case 70:
                    setScreenTitle("Menu_History");
                    break;
                case 71: {
                    setScreenTitle("Menu_Downloads");
                    DownloadQueue selection = getDownloadsSelection();
                    if (selection != null && selection.hasSelection()) {
                        showToolbarProgress();
                    } else {
                        clearToolbarActions();
                    }
                    break;
                }
                case 80:
                    setScreenTitle("Menu_Plans");
                    break;
                case 82:
                // Plan screens show the plan's title in the interface language, or the plans title
                // when there is no plan.
                case 81: {
                    Plan plan = currentPlan;
                    if (plan != null) {
                        setScreenTitle(plan.getTitle().getText(language));
                    } else {
                        setScreenTitle("Menu_Plans");
                    }
                    break;
                }
                case 90:
                    setScreenTitle(getRadioTitle());
                    break;
                case 91:
                    setScreenTitle("Resources_Config_Title");
                    break;
                case 1:
                    setScreenTitle("Menu_About");
                    break;
                case 2:
                    // While a search runs, the title is the search state's text
                    // ("Search_Searching", set by onSearchRequested).
                    setToolbarTitle(getSearchState() != null && getLibrary().isSearchRunning() ? getSearchState().getTitle()
                            : localize("Menu_Search"), "ui.screen-title");
                    clearToolbarActions();
                    break;
                case 3:
                    setScreenTitle("Settings_Title");
                    break;
                case 4:
                    setScreenTitle("Menu_Share_App");
                    break;
                case 5:
                    setToolbarTitle(localize("Security_Calculator"), "ui.screen-title");
                    break;
                case 6:
                    clearToolbarActions();
                    break;
                case 7:
                    setToolbarTitle("", "ui.screen-title");
                    clearToolbarActions();
                    break;
                case 8:
                    setScreenTitle(getDocumentTitle());
                    break;
                case 9:
                    setScreenTitle(getFeedTitle());
                    break;
                case 10:
                    setToolbarTitle(getLibrary().getContentStore().getChatTitle().getText(language), "ui.screen-title");
                    break;
                case 20:
                case 21:
                    setScreenTitle("Menu_Users_List");
                    break;
                case 22:
                case 23:
                    setScreenTitle("Menu_Users_Add");
                    break;
                case 24:
                    setToolbarTitle(getConfig().getAccessConfig().getStrings().getText("Access_Add_User_Title"), "ui.screen-title");
                    break;
                case 30:
                    setScreenTitle("Account_Page_Title");
                    break;
                case 31:
                    setScreenTitle("Account_Sign_Up_Title");
                    break;
                case 32:
                    setScreenTitle("Account_Sign_In_Title");
                    break;
                case 33:
                    setScreenTitle("Account_Change_Password");
                    break;
                case 34:
                    setScreenTitle("Account_Change_Profile");
                    break;
                case 35:
                    setScreenTitle("Account_Enter_Password");
                    break;
                case 36:
                    setScreenTitle("Account_Delete_Account_Title");
                    break;
                // The reader and the songs screen share the book and chapter titles.
                case 50:
                case 53: {
                    ScriptureReader library = getLibrary();
                    Publication book;
                    if (library != null) {
                        book = getLibrary().getCurrentChapter();
                    } else {
                        book = null;
                    }
                    if (book != null) {
                        updateSelectorStyles();
                        updateTitles(book, getLibrary() != null ? getLibrary().getCurrentPage() : null);
                    }
                    // Show an up arrow instead of the drawer icon when there is a screen to return to
                    boolean showUpArrow = getLibrary().hasActivePlan() && getScreenHistory().count(81) > 0
                            || Publication.hasSongList(book) && getScreenType() == 50
                            || getLibrary().hasContents() && (Publication.showsUpNavigation(book)
                                    || getLibrary().getContentCache().getNavigation() == ContentsNavigation.UP_NAVIGATION);
                    getDrawerToggle().setDrawerIndicatorEnabled(!showUpArrow);
                    break;
                }
                case 51: {
                    String title = getContentsTitle();
                    if (StringUtils.isNotEmpty(title)) {
                        setToolbarTitle(title, "ui.contents-title");
                    } else {
                        hideTitle();
                        hideBookTitle();
                        hideChapterTitle();
                    }
                    // Example: a history with two 51 entries shows the up arrow; with a single
                    // one, the drawer icon shows.
                    boolean showUpArrow = getScreenHistory().count(51) > 1;
                    getDrawerToggle().setDrawerIndicatorEnabled(!showUpArrow);
                    break;
                }
                case 52:
                    // The Bible info and add-Bible pages sit over the layout screen and keep type
                    // 52, so the fragment in the frame decides the title.
                    if (isBibleInfoVisible()) {
                        setRawTitle(localize("LandaTro_Bible_More_Info"));
                        break;
                    }
                    if (isAddBibleVisible() && StringUtils.isNotEmpty(layoutTitle)) {
                        setRawTitle(layoutTitle);
                        break;
                    }
                    setScreenTitle("Layout_Screen_Title");
                    break;
                case 60:
                    setAnnotationTitle("Annotation_Bookmarks");
                    break;
                case 61:
                    setAnnotationTitle("Annotation_Highlights");
                    break;
                case 62:
                    setAnnotationTitle("Annotation_Notes");
                    break;
                case 63:
                case 64:
                    setToolbarTitle(localize(getScreenType() == 63 ? "Annotation_Note_Add" : "Annotation_Note_Edit"),
                            "ui.screen-title");
                    clearToolbarActions();
                    break;
                case 75:
                    setScreenTitle("Text_On_Image_Title");
                    break;
                case 76:
                    setScreenTitle("Crop_Image_Title");
                    break;
                case 77:
                    setScreenTitle("Edit_Text_On_Image_Title");
                    break;
                default:
                    break;
            }
            supportInvalidateOptionsMenu();
        }
        buildNavigationMenu();
    }

    /**
     * A book using SELECTED_FONTS stores the font on itself and on every other book of the
     * collection that offers the identical list; otherwise the collection's font changes. Panels
     * close, the viewer reloads and the choice is saved. An unknown collection id does nothing.
     */
    @Override
    public void onFontSelected(String collectionId, String font) {
        Bible collection = getLibrary().getCollection(collectionId);
        if (collection != null) {
            Publication current = getCurrentBook();
            Publication book;
            FontSelection selection;
            if (current != null && (book = collection.getBook(current.getId())) != null
                    && (selection = book.getFontSelection()).getChoice() == FontChoice.SELECTED_FONTS) {
                selection.setFontName(font);
                // Apply the font to other books offering the same font list
                List books = collection.getBooks();
                for (Object item : books) {
                    Publication other = (Publication) item;
                    if (other != book) {
                        FontSelection otherSelection = other.getFontSelection();
                        if (otherSelection.getChoice() == FontChoice.SELECTED_FONTS && sameFontLists(selection, otherSelection)) {
                            otherSelection.setFontName(font);
                        }
                    }
                }
            } else {
                collection.getFontList().setName(font);
            }
            closePanels();
            AudioPlayerFragment viewer = getBookViewer();
            if (viewer != null) {
                viewer.reloadContent();
            }
            saveState();
        }
    }

    @Override
    public void onChapterItemSelected(ChapterItem item) {
        showChapter(getLibrary().getCurrentCollection(), getCurrentBook(), item.getChapterNumber(), "", false);
    }

    /**
     * Title padding of 1 dp at the start and 10 dp at the end, applied again after every toolbar
     * layout update.
     */
    @Override
    protected void updateToolbarLayout() {
        super.updateToolbarLayout();
        setTitlePadding(dpToPx(1), dpToPx(10));
    }

    /**
     * Request 900 goes back. Request 2000 is an image pick for text-on-image: with -1 (RESULT_OK)
     * and data, API 29 and later copy the image through the file helper, and older versions
     * resolve a file path. The path waits in pendingImagePath until onResume. Other request codes
     * go to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 900) {
            if (requestCode != 2000) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            if (resultCode == -1 && intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    Log.i("AB-MainActivity", "Text on Image Uri: " + data);
                    if (Build.VERSION.SDK_INT >= 29) {
                        pendingImagePath = getFileHelper().copyImage(data);
                        return;
                    }
                    pendingImagePath = FileUtils.getPath(this, data);
                    Log.i("AB-MainActivity", "Image Selected: " + StringUtils.getFileName(pendingImagePath));
                }
            }
            return;
        }
        navigateBack();
    }

    /**
     * Window pixel format 1 is PixelFormat.RGBA_8888.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(1);
    }

    /**
     * Only logs the orientation (1 portrait, 2 landscape) and recomputes the background colour.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int orientation = configuration.orientation;
        if (orientation != 1) {
            if (orientation == 2) {
                Log.i("AB-MainActivity", "Orientation: landscape");
            }
        } else {
            Log.i("AB-MainActivity", "Orientation: portrait");
        }
        updateBackgroundColor();
    }

    /**
     * EdgeToEdge is enabled before super. When the library still has to load, super gets null so
     * no fragments are restored, the loading screen shows and LoadLibraryTask runs;
     * onLibraryLoaded continues from there. Otherwise the bundle is kept, the plan of a recreated
     * activity is looked up again, and onResume starts the flow. The main layout takes the
     * content-frame id used by every fragment transaction, and the audio controller gets
     * playChapter for opening the chapters it plays.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        EdgeToEdge.enable(this);
        super.onCreate(isLibraryLoaded() ? bundle : null);
        if (!isLibraryLoaded()) {
            this.loadingLibrary = true;
            showLoadingScreen();
            Log.d("AB-MainActivity", "Loading library...");
            new LoadLibraryTask().execute(new Void[0]);
        }
        rootView = getLayoutInflater().inflate(R.layout.activity_main, null);
        initDrawerLayout(R.id.drawer_layout, R.id.nav_view);
        ((LinearLayout) rootView.findViewById(R.id.main_layout)).setId(getContentContainerId());
        applyScreenSettings();
        getAudioController().setChapterPlayer(this::playChapter);
        boolean loading = this.loadingLibrary;
        if (!loading) {
            savedState = bundle;
        }
        if (!loading && bundle != null) { // recreated (a rotation): the plan shown
            currentPlan = getLibrary().getPlans().findById(bundle.getString("plan-id"));
        }
        startOnResume = !loading;
    }

    /**
     * Only the plan id is added; onCreate restores currentPlan from it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("plan-id", currentPlan != null ? currentPlan.getId() : null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Cancels the pending timer tick and unregisters the receiver before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        cancelAudioTimer();
        unregisterMediaReceiver();
        super.onDestroy();
    }

    /**
     * Drawer selection. Ids from 5000 up are configured items: id − 5000 indexes
     * getNavigationItems, the item type is mapped to a built-in id, and its DATA value becomes the
     * target. For example, 5002 of type FEED runs case 312 with that feed. Built-in ids return
     * true, marking the item selected, except for onboarding and extra items. The book item (50)
     * does not show the chrome. With a target, it saves the current collection|book under
     * "saved-current-ref" and opens the target; without one, it returns to the saved place or
     * reopens the current reference.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int screen = getScreenType();
        closeDrawer();
        int itemId = item.getItemId();
        String target;
        if (itemId >= 5000) {
            itemId -= 5000;
            MenuItemDef menuItem = (MenuItemDef) getConfig().getNavigationItems().get(itemId);
            itemId = getMenuIdForItem(menuItem.getType());
            target = menuItem.getValue(ItemField.DATA);
        } else {
            target = null;
        }
        if (itemId != 50) {
            showChrome();
        }
        if (itemId != 50) {
            switch (itemId) {
                case 300:
                    shareApp();
                    return true;
                case 330:
                    showAccountPage();
                    return true;
                case 350:
                    addUser();
                    return true;
                case 360:
                    showUserList();
                    return true;
                case 100:
                    if (StringUtils.isNotEmpty(target)) {
                        showContentsPage(target);
                    } else if (screen != 51) {
                        openContents();
                    }
                    return true;
                case 101:
                    openSearch();
                    return true;
                case 102:
                    showLayout();
                    return true;
                case 103:
                    showHistory();
                    return true;
                case 200:
                    getAnnotationController().showBookmarks();
                    return true;
                case 201:
                    getAnnotationController().showNotes();
                    return true;
                case 202:
                    getAnnotationController().showHighlights();
                    return true;
                case 310:
                    openDownloads();
                    return true;
                case 311:
                    showDocument(target);
                    return true;
                case 312:
                    showFeed(target);
                    return true;
                case 313:
                    showImage("illustrations/" + target, false);
                    return true;
                case 314:
                    if (screen != 10) {
                        showChat();
                    }
                    return true;
                case 315:
                    if (screen != 80) {
                        openPlans();
                    }
                    return true;
                case 316:
                    showOnboarding();
                    return false;
                case 400:
                    openSettings();
                    return true;
                case 401:
                    showTextAppearance();
                    return true;
                case 402:
                    showAbout();
                    return true;
                default: {
                    // Ids from 1000 up index the extra menu items; any other id does nothing.
                    int index = item.getItemId() - 1000;
                    if (index >= 0 && index < getConfig().getExtraMenuItems().size()) {
                        openMenuItem((MenuItemDef) getConfig().getExtraMenuItems().get(index));
                    }
                    return false;
                }
            }
        }
        boolean hasTarget = StringUtils.isNotEmpty(target);
        String empty = "";
        if (hasTarget) {
            Bible collection = getLibrary().getCurrentCollection();
            String collectionId = collection != null ? collection.getId() : "";
            if (!getLibrary().hasCurrentReference()) {
                prepareCurrentReference();
            }
            Publication book = getCurrentBook();
            String bookId = book != null ? book.getId() : empty;
            // Remember where the reader was so the plain book item can return there
            getConfig().getUserPreferences().putString("saved-current-ref", collectionId + "|" + bookId);
            goToReference(new Reference(target));
        } else {
            String saved = getConfig().getUserPreferences().getString("saved-current-ref", "");
            if (StringUtils.isNotEmpty(saved)) {
                getConfig().getUserPreferences().remove("saved-current-ref");
                goToReference(new Reference(saved));
            } else if (screen != 50) {
                if (!getLibrary().hasCurrentReference()) {
                    prepareCurrentReference();
                }
                applyCurrentReference(false);
            }
        }
        return true;
    }

    /**
     * An intent with a notification reference is not acted on here. Any other intent replaces the
     * activity's intent and closes an open popup or the drawer; after access is granted and the
     * deep link is parsed, an initial reference opens in the reader.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("AB-MainActivity", "Intent: " + intent.toUri(0));
        if (getNotificationReference(intent) == null) {
            setIntent(intent);
            if (isPopupShowing()) {
                closePanels();
            } else if (isDrawerOpen()) {
                closeDrawer();
            }
            refreshAudioBar();
            checkAccess(new AccessCallback() {
                @Override
                public void onResult(boolean granted) {
                    if (granted) {
                        CompletionCallback callback = new CompletionCallback() {
                            @Override
                            public void onComplete() {
                                Reference reference = getInitialReference();
                                if (reference != null) {
                                    selectReference(reference);
                                    applyCurrentReference(true);
                                }
                            }
                        };
                        handleDeepLink(callback);
                    }
                }
            });
        }
    }

    /**
     * Toolbar items. Done, rotate, delete, download and cancel act only on the screens listed; on
     * other screens they still return true without acting. Share acts for the user list and
     * text-on-image, and otherwise shares annotations. Edit acts only on text-on-image. Unknown
     * items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int screen = getScreenType();
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onHomePressed();
            return true;
        }
        if (itemId == R.id.menu_search) {
            openSearch();
            return true;
        }
        if (itemId == R.id.menu_layout) {
            showLayout();
            return true;
        }
        if (itemId == R.id.menu_audio_on) {
            toggleAudioOn();
            return true;
        }
        if (itemId == R.id.menu_audio_off) {
            toggleAudioOff();
            return true;
        }
        if (itemId == R.id.menu_text_appearance) {
            showTextAppearance();
            return true;
        }
        if (itemId == R.id.menu_done) {
            if (screen == 63 || screen == 64) {
                getAnnotationController().saveNote();
                return true;
            }
            if (screen == 76) {
                confirmCropImage();
                return true;
            }
            if (screen == 77) {
                finishImageTextEdit();
                return true;
            }
            if (screen == 52) {
                applyLayoutChanges();
                return true;
            }
        } else if (itemId == R.id.menu_rotate) {
            if (screen == 76) {
                rotateCropImage();
                return true;
            }
        } else if (itemId == R.id.menu_delete) {
            if (screen == 63 || screen == 64) {
                getAnnotationController().deleteSelected();
                return true;
            }
            if (screen == 71) {
                deleteSelectedDownloads();
                return true;
            }
        } else if (itemId == R.id.menu_download) {
            if (screen == 71) {
                downloadSelectedItems();
                return true;
            }
        } else if (itemId == R.id.menu_cancel_downloads) {
            if (screen == 71) {
                confirmCancelDownloads();
                return true;
            }
        } else {
            if (itemId == R.id.menu_share) {
                if (screen == 20) {
                    shareUserList();
                    return true;
                }
                if (screen == 75) {
                    shareImageText();
                    return true;
                }
                getAnnotationController().share();
                return true;
            }
            if (itemId != R.id.menu_edit) {
                int sortId = R.id.menu_sort;
                if (itemId == sortId) {
                    View view = findViewById(sortId);
                    getAnnotationController().showSortOptions(view);
                    return true;
                }
                if (itemId == R.id.menu_clear_history) {
                    clearHistory();
                    return true;
                }
                if (itemId == R.id.menu_full_screen) {
                    enterFullScreen();
                    return true;
                }
                return super.onOptionsItemSelected(item);
            }
            if (screen == 75) {
                editImageText();
            }
        }
        return true;
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * A swipe to another page: audio pauses, AIManager threads and popups stop, the controller
     * learns the new position, and state and history are saved. Ignored while changingChapter is
     * raised.
     */
    @Override
    public void onPageSelected(int position) {
        if (!changingChapter) {
            pauseAudioIfPlaying();
            stopAiThreads();
            closeViewerPopups();
            Bible collection = getLibrary().getCollectionOf(getLibrary().getCurrentChapter());
            getController().onPageSelected(collection, position);
            updateActionBar();
            setPlaybackState(PlaybackState.PAUSED);
            saveState();
            addToHistory();
            updateHistoryItem();
        }
    }

    /**
     * Each time the activity leaves the foreground, the receiver is unregistered, services pause,
     * the keyboard hides, and the position and history are saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterMediaReceiver();
        pauseServices();
        hideKeyboard();
        saveState();
        saveHistory();
    }

    /**
     * Sets the icon, title and visibility of every toolbar item for the screen on show, and leaves
     * the menu untouched while the library loads. limitVisibleMenuItems runs last, so it counts
     * the final visibilities.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!loadingLibrary && isLibraryLoaded()) {
            Typeface typeface = getFontManager().loadTypefaceFromStyle(this, getLibrary(), "ui.menu");
            int color = getToolbarTextColor();
            int screen = getScreenType();
            boolean contents = screen == 51;
            boolean cropImage = screen == 76;
            boolean editingNote = screen == 63 || screen == 64;
            boolean editingImageText = screen == 77;
            boolean layout = isLayoutVisible();
            boolean bookViewer = screen == 50;
            boolean songs = screen == 53;
            boolean annotations = screen == 60 || screen == 62 || screen == 61;
            boolean quiz = Publication.isQuizBook(getCurrentBook());
            boolean dictionary = Publication.isDictionary(getCurrentBook());
            boolean selecting;
            boolean downloading;
            if (screen == 71) {
                DownloadQueue selection = getDownloadsSelection();
                selecting = selection != null && selection.hasSelection();
                downloading = getAudioDownloads().hasPendingDownloads();
            } else {
                selecting = false;
                downloading = false;
            }
            boolean canToggle = canToggleAudio();
            boolean audioOn = isAudioOn();
            MenuItem audioOnItem = menu.findItem(R.id.menu_audio_on);
            setMenuIcon(audioOnItem, app.lib.R.drawable.ic_audio_on, color);
            audioOnItem.setVisible(canToggle && !audioOn);
            MenuItem audioOffItem = menu.findItem(R.id.menu_audio_off);
            setMenuIcon(audioOffItem, app.lib.R.drawable.ic_audio_off, color);
            audioOffItem.setVisible(canToggle && audioOn);
            MenuItem searchItem = menu.findItem(R.id.menu_search);
            setMenuTitle(searchItem, "Menu_Search", typeface);
            setMenuIcon(searchItem, app.lib.R.drawable.ic_search, color);
            boolean searchAvailable = isFeatureEnabled("search") && isSearchableCollection() && getLibrary().hasSearch();
            boolean pictureBook = bookViewer && Publication.isPictureBook(getCurrentBook());
            // Search shows on the reader, contents and songs screens, but not for quizzes or
            // picture books.
            searchItem.setVisible(searchAvailable && (bookViewer || contents || songs) && !quiz && !pictureBook);
            MenuItem layoutItem = menu.findItem(R.id.menu_layout);
            setMenuTitle(layoutItem, "Menu_Layout", typeface);
            setMenuIcon(layoutItem, R.drawable.ic_layout, color);
            layoutItem.setVisible((getLibrary().getCollections().size() > 1 || getLibrary().hasMultipleLayouts())
                    && bookViewer && !quiz && !dictionary && isFeatureEnabled("layout-config-change-toolbar-button"));
            MenuItem textAppearanceItem = menu.findItem(R.id.menu_text_appearance);
            textAppearanceItem.setIcon(getTintedDrawable(app.lib.R.drawable.ic_text_appearance, color));
            setMenuTitle(textAppearanceItem, "Menu_Text_Appearance", typeface);
            textAppearanceItem.setVisible(shouldShowTextSizeButton());
            MenuItem deleteItem = menu.findItem(R.id.menu_delete);
            deleteItem.setIcon(getTintedDrawable(app.lib.R.drawable.ic_delete, color));
            deleteItem.setVisible(editingNote || selecting);
            MenuItem rotateItem = menu.findItem(R.id.menu_rotate);
            rotateItem.setIcon(getTintedDrawable(R.drawable.ic_rotate, color));
            rotateItem.setVisible(cropImage);
            MenuItem doneItem = menu.findItem(R.id.menu_done);
            Drawable doneIcon = getTintedDrawable(app.lib.R.drawable.ic_done, color);
            boolean doneEnabled;
            if (layout && !hasLayoutChanges()) {
                doneEnabled = false;
            } else {
                doneEnabled = true;
            }
            if (doneIcon != null) {
                // An alpha of 96 out of 255 dims Done while the layout has no pending changes.
                doneIcon.setAlpha(doneEnabled ? 255 : 96);
            }
            doneItem.setIcon(doneIcon);
            doneItem.setEnabled(doneEnabled);
            doneItem.setVisible(editingNote || cropImage || editingImageText || layout);
            MenuItem downloadItem = menu.findItem(R.id.menu_download);
            downloadItem.setIcon(getTintedDrawable(app.lib.R.drawable.ic_download, color));
            downloadItem.setVisible(selecting);
            MenuItem cancelItem = menu.findItem(R.id.menu_cancel_downloads);
            cancelItem.setIcon(getTintedDrawable(app.lib.R.drawable.ic_cancel, color));
            cancelItem.setVisible(downloading);
            MenuItem shareItem = menu.findItem(R.id.menu_share);
            shareItem.setIcon(getTintedDrawable(app.lib.R.drawable.ic_share, color));
            shareItem.setVisible(annotations && isFeatureEnabled("annotation-share") || screen == 20 || screen == 75);
            MenuItem editItem = menu.findItem(R.id.menu_edit);
            editItem.setIcon(getTintedDrawable(R.drawable.ic_edit, color));
            editItem.setVisible(screen == 75);
            MenuItem sortItem = menu.findItem(R.id.menu_sort);
            sortItem.setIcon(getTintedDrawable(app.lib.R.drawable.ic_sort, color));
            sortItem.setVisible(annotations);
            MenuItem clearHistoryItem = menu.findItem(R.id.menu_clear_history);
            clearHistoryItem.setIcon(getTintedDrawable(R.drawable.ic_clear_history, color));
            clearHistoryItem.setVisible(screen == 70);
            // Full screen is offered on the reader for full-screen or immersive books, and on
            // screens 7 and 8.
            boolean fullScreen = bookViewer ? getCurrentBook() != null && (getCurrentBook().isFullScreen()
                    || getCurrentBook().isImmersive()) : screen == 7 || screen == 8;
            MenuItem fullScreenItem = menu.findItem(R.id.menu_full_screen);
            fullScreenItem.setIcon(getTintedDrawable(app.lib.R.drawable.ic_full_screen, color));
            fullScreenItem.setVisible(fullScreen);
            tintOverflowIcon(R.id.toolbar);
            limitVisibleMenuItems(menu);
        }
        return true;
    }

    /**
     * Runs the deferred start once, registers the receiver again, resumes services and schedules
     * the timer again, which resets it at once if it expired in the background. A pending image
     * opens in the crop screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (startOnResume) {
            startOnResume = false;
            checkAccessAndStart();
        }
        if (mediaReceiver == null) {
            registerMediaReceiver();
        }
        resumeServices();
        scheduleAudioTimer();
        if (StringUtils.isNotEmpty(pendingImagePath)) {
            showCropImage(pendingImagePath);
            pendingImagePath = null;
        }
    }

    @Override
    public void onShowAudioSettingsMenu(View view) {
        showAudioSettingsMenu(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mediaReceiver == null) {
            registerMediaReceiver();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterMediaReceiver();
    }

    /**
     * Leaves the setup screen, then refreshes the plan screen under it.
     */
    @Override
    public void onPlanSetupFinished(Plan plan) {
        navigateBack();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Plan");
        if (fragment != null) {
            ((PlanFragment) fragment).refresh();
        }
    }

    @Override
    public void onSubScreenClosed() {
        hideKeyboard();
        updateActionBar();
    }

    /**
     * Dialog 220 belongs to plan setup, and cancelling it tells the setup fragment.
     */
    @Override
    public void onDialogCancelled(int dialogId) {
        super.onDialogCancelled(dialogId);
        if (dialogId == 220) {
            PlanSetupFragment fragment = findPlanSetupFragment();
            if (fragment != null) {
                fragment.onCancel();
            }
        }
    }

    public void setLayoutTitle(String title) {
        layoutTitle = title;
        updateActionBar();
    }

    /**
     * An index into the collection's glossary opens that entry in a popup; a null collection does
     * nothing.
     */
    @Override
    public void onGlossaryClicked(Bible collection, int index) {
        GlossaryEntry entry;
        if (collection != null) {
            entry = (GlossaryEntry) collection.getGlossary().get(index);
        } else {
            entry = null;
        }
        if (entry != null) {
            HtmlBuilder builder = getController().getHtmlBuilder();
            StyleContext content = new StyleContext();
            String html = builder.buildGlossaryEntry(collection, entry, content);
            getPanelManager().showPopup(html, content, collection);
        }
    }

    /**
     * With "full-screen-double-tap", a double tap toggles the chrome depending on whether the
     * action bar is showing, tells the viewer and closes its popups.
     */
    @Override
    public void onDoubleTap() {
        if (isFeatureEnabled("full-screen-double-tap")) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && actionBar.isShowing()) {
                hideChrome();
            } else {
                showChrome();
            }
            notifyDoubleTap();
            closeViewerPopups();
            notifyFullScreenChanged();
        }
    }

    /**
     * Routes confirmations by dialog id: 201, 202, 207 and 208 go to the viewer (deleting a note,
     * bookmark or highlight, clearing highlights), 220 to plan setup, 204 and 209 to
     * text-on-image, and 205 and 206 to text-on-image or else to the contents.
     */
    @Override
    public void onDialogConfirmed(int dialogId) {
        super.onDialogConfirmed(dialogId);
        switch (dialogId) {
            case 201: {
                AudioPlayerFragment viewer = getBookViewer();
                if (viewer != null) {
                    viewer.onDeleteNoteConfirmed();
                }
                break;
            }
            case 202: {
                AudioPlayerFragment viewer = getBookViewer();
                if (viewer != null) {
                    viewer.onDeleteBookmarkConfirmed();
                    return;
                }
                break;
            }
            case 220: {
                PlanSetupFragment fragment = findPlanSetupFragment();
                if (fragment != null) {
                    fragment.onConfirm();
                    return;
                }
                break;
            }
            case 204: {
                TextOnImageFragment fragment = getTextOnImageFragment();
                if (fragment != null) {
                    fragment.confirmDiscard();
                    return;
                }
                break;
            }
            case 205: {
                TextOnImageFragment fragment = getTextOnImageFragment();
                if (fragment != null) {
                    fragment.confirmReset();
                    return;
                }
                ContentsFragment contents = getContentsFragment();
                if (contents != null) {
                    contents.onResetConfirmed();
                    return;
                }
                break;
            }
            case 206: {
                TextOnImageFragment fragment = getTextOnImageFragment();
                if (fragment != null) {
                    fragment.confirmClear();
                    return;
                }
                ContentsFragment contents = getContentsFragment();
                if (contents != null) {
                    contents.onClearConfirmed();
                    return;
                }
                break;
            }
            case 207: {
                AudioPlayerFragment viewer = getBookViewer();
                if (viewer != null) {
                    viewer.onDeleteHighlightConfirmed();
                    return;
                }
                break;
            }
            case 208: {
                AudioPlayerFragment viewer = getBookViewer();
                if (viewer != null) {
                    viewer.onClearHighlightsConfirmed();
                    return;
                }
                break;
            }
            case 209: {
                TextOnImageFragment fragment = getTextOnImageFragment();
                if (fragment != null) {
                    fragment.confirmDelete();
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores the position under menuId before the list opens, where getSavedScroll returns it.
     */
    @Override
    public void onOpenSection(String menuId, int position) {
        onSaveScroll(menuId, position);
        showContentsPage(menuId);
    }

    @Override
    public void onContentsLoaded() {
        updateActionBar();
    }

    /**
     * Marks the contents screen as current and repaints the background for it.
     */
    @Override
    public void onDetachRequested() {
        setScreenType(51);
        updateBackgroundColor();
    }

    @Override
    public void onAudioTimerRequested() {
        showAudioTimerDialog();
    }

    @Override
    public void onFootnoteClicked(Bible collection, int index, StyleContext content) {
        HtmlBuilder builder = getController().getHtmlBuilder();
        TextNode note = content.getFootnote(index);
        StyleContext popupContent = new StyleContext();
        String html = builder.buildNote(collection, note, popupContent);
        getPanelManager().showPopup(html, popupContent, collection);
    }

    @Override
    public int getScreenType() {
        return super.getScreenType();
    }

    /**
     * Chat (10) is not pushed onto the screen history. onBackStackCleared pushes it when leaving,
     * unless a contents entry is on top, so that the screen under it comes back.
     */
    protected void showChat() {
        showFragment(AssistantFragment.newInstance(), "Fragment-Chat");
        setScreenType(10);
        updateActionBar();
    }

    @Override
    public void onTextSelected(Bible collection, Publication book, Chapter chapter, TextRange range) {
        showChrome();
        getAnnotationController().onTextSelected(collection, book, chapter, range);
    }

    @Override
    public void onViewerTouched() {
        closeViewerPopups();
    }

    @Override
    public void onPlanSetupUpdated() {
        refreshPlanSetup();
    }

    /**
     * Returns 0 when no position was saved for the id.
     */
    @Override
    public int getSavedScroll(String menuId) {
        Integer position;
        if (StringUtils.isNotEmpty(menuId)) {
            position = contentsScrollPositions.get(menuId);
        } else {
            position = null;
        }
        if (position != null) {
            return position;
        }
        return 0;
    }

    /**
     * Open dialogs restyle first, then the toolbar, the title and the colours.
     */
    @Override
    protected void onAppearanceChanged() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseDialogFragment) {
                ((BaseDialogFragment) fragment).refreshAppearance();
            }
        }
        setupToolbar();
        updateActionBar();
        refreshColors();
    }

    @Override
    public void onUpPressed() {
        onHomePressed();
    }

    @Override
    public void onChapterSelected(int chapterNumber) {
        onChapterRangeSelected(chapterNumber, 0);
    }

    /**
     * The slider's size goes to the screen on show (contents, feed or the reader text) and is then
     * saved.
     */
    @Override
    public void onTextSizeChanged(int size) {
        int screen = getScreenType();
        boolean contents = screen == 51;
        boolean feed = getScreenType() == 9;
        if (contents) {
            getConfig().setContentsFontSize(size);
            ContentsFragment fragment = getContentsFragment();
            if (fragment != null) {
                fragment.refresh();
            }
        } else if (feed) {
            getConfig().setFeedFontSize(size);
            FeedFragment fragment = getFeedFragment();
            if (fragment != null) {
                fragment.applyTextSize();
            }
        } else {
            getConfig().setFontSize(size);
            AudioPlayerFragment viewer = getBookViewer();
            if (viewer != null) {
                viewer.refreshText();
            }
        }
        saveState();
    }

    @Override
    public void showFootnote(String text, FootnotePopup.Kind kind) {
        PopupHelper.show(this, text, kind);
    }

    @Override
    public void onBookSelectedPending(Bible collection) {
        if (collection != null) {
            showFragment(BookCollectionFragment.newInstance(collection.getId()), "Layout_Bible_Info");
            getSupportFragmentManager().executePendingTransactions(); // the title is the info page's
            updateActionBar();
        }
    }

    /**
     * On the contents screen the change is ignored, but state is still saved.
     */
    @Override
    public void onLineHeightChanged(int lineHeight) {
        if (getScreenType() != 51) {
            getConfig().setLineHeight(lineHeight);
            AudioPlayerFragment viewer = getBookViewer();
            if (viewer != null) {
                viewer.applyLineHeight();
            }
        }
        saveState();
    }

    @Override
    public void showFragment(Fragment fragment, String tag) {
        super.showFragment(fragment, tag);
    }

    @Override
    public void refreshActionBar() {
        updateActionBar();
    }

    /**
     * Opens a book picked by index in the current collection: a song book opens its song list;
     * otherwise the first chapter opens (the first non-empty one with "hide-empty-chapters"), else
     * the introduction, else a message naming the book id.
     */
    @Override
    public void onBookSelected(int index) {
        Bible collection = getLibrary().getCurrentCollection();
        Publication book = (Publication) collection.getBooks().get(index);
        prepareBook(book);
        Chapter chapter;
        if (getConfig().getFeatures().getBoolean("hide-empty-chapters")) {
            chapter = book.getFirstNonEmptyChapter();
        } else {
            chapter = book.getFirstChapter();
        }
        if (book.isSongBookMode()) {
            showSongs(book);
            return;
        }
        if (chapter != null) {
            showChapter(collection, book, chapter.getNumber(), "", false);
            return;
        }
        if (book.hasIntroduction()) {
            showChapter(collection, book, 0, "", false);
            return;
        }
        showMessage(getReaderApp().getString(R.string.app_name), "No content found in book '" + book.getId() + "'");
    }

    @Override
    public void showPlanReminderTime(Plan plan, int time) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        PlanReminderTimeDialog.newInstance(plan.getId(), time).show(transaction, "Plan_Setup_Reminder_Time");
    }

    /**
     * Reference from the "notification-reference" extra; null when it is absent or empty.
     */
    public Reference getNotificationReference(Intent intent) {
        if (intent != null) {
            String reference = intent.getStringExtra("notification-reference");
            if (StringUtils.isNotEmpty(reference)) {
                return new Reference(reference);
            }
        }
        return null;
    }

    /**
     * Crop screen 76, not pushed onto the screen history; Done and rotate act on it.
     */
    public void showCropImage(String imagePath) {
        showFragment(ImageCropFragment.newInstance(imagePath), "Crop_Image");
        setScreenType(76);
        updateActionBar();
    }
}
