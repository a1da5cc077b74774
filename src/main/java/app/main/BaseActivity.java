/*
 * Base of the app's activities: a loading screen shows while LoadLibraryTask reads the library off
 * the main thread, then onLibraryLoaded starts the subclass's main flow. checkAccess can stop the
 * start at expiry, an access code, a registration page or a PIN pad, and a waiting AccessCallback
 * is resumed from onPinEntered or onRegistrationDone. Screens are fragments put in the subclass's
 * container by showFragment, which records the screen type each one covers so navigateBack can
 * restore it. That list, the screen history and the access state are saved in onSaveInstanceState
 * and restored in onCreate. The class also provides the drawer, toolbar colours, system bars,
 * dialogs and localized texts.
 */
package app.main;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.access.SecuritySettings;
import app.account.AccountHomeFragment;
import app.audiobook.ui.BaseDialogFragment;
import app.audiobook.ui.ListPickerFragment;
import app.audiobook.ui.PinFragment;
import app.audiobook.ui.ProgressDialog;
import app.audiobook.ui.ProgressDialogSpec;
import app.controller.SettingsController;
import app.menu.MenuItemDef;
import app.menu.MenuItemType;
import app.common.ItemField;
import app.model2.ExpiryPolicy;
import app.model2.LayoutDirection;
import app.publication.Chapter;
import app.publication.LibraryLoader;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.settings.SettingItem;
import app.theme.ReaderSettings;
import app.ui.AccessCallback;
import app.ui.FontManager;
import app.util.HistoryItem;
import app.util.LocalizedStrings;
import app.util.ScreenHistory;
import app.util.StringUtils;
import app.deeplink.LaunchState;
import app.writing.WritingSystem;
import theme.LocaleUtils;
import config.AccessMode;

/**
 * The base of the app's activities. It loads the library from the assets (LoadLibraryTask) while
 * a loading screen shows, keeps the access checks (expiry, access code, PIN) in front of the
 * content, and gives its subclasses the toolbar, the navigation drawer, the screen history, the
 * dialogs and the interface texts.
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseDialogFragment.Listener,
        PinFragment.PinListener, app.account.AccountFragment.AccountPageListener {

    /**
     * Preference key of the time of the first expiry check, in milliseconds; 0 means not stored
     * yet.
     */
    private static final String FIRST_RUN_TIME = "first-run-time";

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private View loadingView;
    /**
     * The kind of screen on show as a number (4 share, 8 document, 9 feed, 20 user list, 22 add
     * user, 24 registration, 30 to 36 account pages); 0 means not known, and resolveScreenType
     * works it out.
     */
    private int screenType = 0;
    /**
     * Replaced by the saved history in onCreate when the activity is recreated.
     */
    private ScreenHistory screenHistory = new ScreenHistory();
    /**
     * The dialog from showDialog or a picker; it is dismissed before the next one opens and
     * cleared when it reports confirm or cancel.
     */
    private DialogFragment currentDialog;
    /**
     * The progress from showProgress; isBusy is true while it is added.
     */
    private ProgressDialog progressDialog;
    private AlertDialog messageDialog;
    /**
     * The access check waiting on the PIN or on registration; only the first waiting callback is
     * kept.
     */
    private AccessCallback pendingAccess;
    /**
     * Not written to the saved instance state, so a recreated activity starts with it false.
     */
    private boolean pinEntered = false;
    /**
     * True once the registration was done or skipped; kept across recreation.
     */
    private boolean registered = false;
    /** An access page (access code, registration) holds the start: back leaves the app. */
    private boolean accessLocked = false;
    /** The screen type under each back-stack entry, by its index, for navigateBack. */
    private final List<Integer> coveredScreenTypes = new ArrayList<>();
    /**
     * Created on first use by getController.
     */
    private AppController controller;
    /**
     * Created on first use by getPlatform.
     */
    private PlatformServices platform;
    private final LaunchState launchState = new LaunchState();

    /**
     * Reads the library from the assets off the main thread; the activity is told when it is
     * there (onLibraryLoaded).
     */
    protected class LoadLibraryTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            ScriptureReader library = getLibrary();
            boolean loaded = new LibraryLoader(getAssets()).load(library);
            // The later steps run only when the load succeeded, because they read the loaded
            // library's settings.
            if (loaded) {
                // Online Bibles the user added are kept in the app's files; the platform is told the package name.
                library.setPackageName(getPackageName());
                getReaderApp().getContentManager().getLandaTroCache().loadCachedBibles();
                // The quiz scores and unlocks kept before, so the contents mark only the quizzes still locked
                getReaderApp().getQuizDatabase().load();
                // The layout is restored before the settings are put in force again, and both
                // happen before onPostExecute shows anything.
                getController().loadLayout();
                getController().loadSettings(); // the reader's settings hold from the access check on (no screenshots)
                ReaderSettings settings = library.getSettings();
                // Loads the interface texts in the language the stored settings put in force, so
                // localize works once onLibraryLoaded runs.
                LocalizedStrings.INSTANCE.setStrings(settings.getPreferences(), getInterfaceLanguage().getCode());
            }
            return loaded;
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            // Runs on the main thread; the loaded flag is set before the loading screen goes, so
            // isLibraryLoaded is already true in onLibraryLoaded.
            getReaderApp().setLibraryLoaded(loaded);
            hideLoadingScreen();
            if (loaded) {
                onLibraryLoaded();
            } else {
                // On failure the main flow never starts; only a message titled with the app's name
                // shows.
                showMessage(getString(R.string.app_name), "The library could not be read.");
            }
        }
    }

    // ----- the application and the library -----

    public ReaderApp getReaderApp() {
        // The application object is cast to ReaderApp; every library and history accessor here
        // goes through it.
        return (ReaderApp) getApplication();
    }

    public ScriptureReader getLibrary() {
        return getReaderApp().getScriptureReader();
    }

    /** The app's audio downloads (cancelled from the downloads screen's dialog). */
    public audio.download.AudioDownloadManager getAudioDownloads() {
        return getReaderApp().getContentManager().getAudioDownloadManager();
    }

    private final app.audio.MediaSessionHelper mediaSessionHelper = new app.audio.MediaSessionHelper();

    public app.audio.MediaSessionHelper getMediaSessionHelper() {
        return mediaSessionHelper;
    }

    /** The screens build the bottom bar themselves (BottomNavFragment); while the definition gives one, the system navigation bar stays shown under it. */
    protected void initBottomNavigation() {
        // The system navigation bar is shown only when the definition gives a bottom bar and its
        // navigation entries are enabled.
        if (getConfig().hasBottomNavigation() && getConfig().getNavigationEntries().isEnabled()) {
            showNavigationBar();
        }
    }

    public boolean isLibraryLoaded() {
        return getReaderApp().isLibraryLoaded();
    }

    /** The settings of the app definition. */
    public ReaderSettings getConfig() {
        return getLibrary().getSettings();
    }

    /** The app-level settings, before any book collection's own. */
    public ReaderSettings getRootConfig() {
        // Gives the same object as getConfig.
        return getConfig();
    }

    public ReaderSettings getAppDefinition() {
        // Gives the same object as getConfig.
        return getConfig();
    }

    public SharedPreferences getPreferences() {
        return getReaderApp().getPreferences();
    }

    public AppController getController() {
        if (controller == null) {
            controller = new AppController(this, getLibrary());
        }
        return controller;
    }

    /** What moves the reader to a passage (the controller). */
    public AppController getNavigator() {
        return getController();
    }

    public ScreenHistory getScreenHistory() {
        return screenHistory;
    }

    public FontManager getFontManager() {
        return FontManager.INSTANCE;
    }

    /** The language of the interface texts. */
    public WritingSystem getInterfaceLanguage() {
        return getConfig().getLanguage();
    }

    public PlatformServices getPlatform() {
        if (platform == null) {
            platform = new PlatformServices(this);
        }
        return platform;
    }

    public LaunchState getLaunchState() {
        return launchState;
    }

    public FileHelper getFileHelper() {
        // Makes a new helper on each call.
        return new FileHelper(this);
    }

    public DownloadManager getDownloadManager() {
        return (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Audio-only books show just the audio player when the app definition allows it. */
    public boolean isAudioOnlyEnabled() {
        // False until the library is loaded, as isFeatureEnabled checks.
        return isFeatureEnabled("audio-only-mode");
    }

    /** Keeps the place the reader reached, so the next start opens it (AppController.getSavedChapter). */
    protected void onChapterDisplayed(Publication book, Chapter chapter) {
        // A null book is ignored, so no place is written.
        if (book != null) {
            getController().onChapterDisplayed(book, chapter);
        }
    }

    /** The main view is built: from now on the app has run before. */
    protected void onMainViewReady() {
        getController().setRunBefore();
    }

    public boolean isFeatureEnabled(String name) {
        // Before the library is loaded every feature reads as off, without touching the
        // configuration.
        return isLibraryLoaded() && getConfig().getFeatures().getBoolean(name);
    }

    public String localize(String key) {
        return LocalizedStrings.INSTANCE.get(key);
    }

    public String localizeFormat(String key, Object... args) {
        return LocalizedStrings.INSTANCE.format(key, args);
    }

    /** Called once the library is loaded (LoadLibraryTask); starts the main flow. */
    protected void onLibraryLoaded() {
        startMainFlow();
    }

    /** What the activity shows once the library is there; the base shows nothing more. */
    protected void startMainFlow() {
    }

    // ----- loading screen -----

    public void showLoadingScreen() {
        // Built once and kept until hideLoadingScreen: a white, clickable layer with a centred
        // spinner; being clickable, it keeps touches from reaching the views under it.
        if (loadingView == null) {
            FrameLayout layout = new FrameLayout(this);
            layout.setBackgroundColor(Color.WHITE);
            layout.setClickable(true);
            ProgressBar progressBar = new ProgressBar(this);
            layout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            loadingView = layout;
        }
        // Added only when not already attached, so a second call does not add the layer twice.
        if (loadingView.getParent() == null) {
            addContentView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private boolean isLoadingScreenShown() {
        return loadingView != null && loadingView.getParent() != null;
    }

    private void hideLoadingScreen() {
        if (isLoadingScreenShown()) {
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
        }
        // Dropped, so the next showLoadingScreen builds a fresh layer.
        loadingView = null;
    }

    // ----- access -----

    public SecuritySettings getSecurity() {
        return getConfig().getSecurity();
    }

    public boolean isSecurityEnabled() {
        return getSecurity().isEnabled();
    }

    public void preventScreenshots() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Grants access only when the app has not expired, does not ask for an access code and, with
     * a PIN set, once the PIN was entered. An expired app or one that asks for a code stays
     * locked (the callback gets false); with a PIN the PIN screen shows and the callback waits
     * for it.
     */
    public void checkAccess(AccessCallback callback) {
        // The steps run in this order: expiry, access code, registration, the lock kept by a
        // restored registration page, then the PIN; the callback gets true only after all of them
        // pass.
        if (isExpired()) {
            ExpiryPolicy expiry = getSecurity().getExpiry();
            showMessage(localize("Security_Expired"), expiry.getMessage());
            // An expired app shows the policy's message and refuses access at once.
            callback.onResult(false);
            return;
        }
        AccessMode accessMode = getConfig().getAccessConfig().getAccessMode();
        if (accessMode == AccessMode.CODE_REQUIRED) {
            // The access page shows the device id; no key is made for a code, so the app stays locked.
            showFragment(UserFragment.newInstance(UserFragment.ACCESS_CODE), "Users");
            // While this page holds the start, back ends the activity.
            accessLocked = true;
            callback.onResult(false);
            return;
        }
        // Asked only while no user is stored on the device and this activity has not seen a
        // registration done or skipped; the result comes later through onRegistrationDone.
        if (accessMode == AccessMode.REGISTRATION && !registered && UserFragment.readUsers(this).isEmpty()) {
            // Until a user registered on this device, the start asks for one (or lets it be skipped).
            // A start already waiting stays (it opens the link of a later intent).
            pendingAccess = pendingAccess != null ? pendingAccess : callback;
            showFragment(UserFragment.newInstance(UserFragment.REGISTER), "Users");
            setScreenType(24);
            accessLocked = true;
            return;
        }
        if (accessLocked) { // the registered page restored after a rotation: the start waits for its Start
            pendingAccess = pendingAccess != null ? pendingAccess : callback;
            return;
        }
        // A PIN that is set but not yet entered shows the pad; onPinEntered later sends true to
        // the waiting callback.
        if (StringUtils.isNotEmpty(getSecurity().getPin()) && !pinEntered) {
            pendingAccess = pendingAccess != null ? pendingAccess : callback;
            showPinScreen();
            return;
        }
        callback.onResult(true);
    }

    /** Days (or the date) of the expiry policy counted from the first run, kept in the preferences. */
    public boolean isExpired() {
        ExpiryPolicy expiry = getSecurity().getExpiry();
        // Without an enabled policy that has an expiry, the app never expires.
        if (!expiry.isEnabled() || !expiry.hasExpiry()) {
            return false;
        }
        SharedPreferences preferences = getPreferences();
        long firstRun = preferences.getLong(FIRST_RUN_TIME, 0L);
        // The first check stores the current time, so the count starts at the first check and not
        // at install.
        if (firstRun == 0L) {
            firstRun = System.currentTimeMillis();
            preferences.edit().putLong(FIRST_RUN_TIME, firstRun).apply();
        }
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(firstRun);
        // The policy compares the stored start with the current time.
        return expiry.isExpired(start, Calendar.getInstance());
    }

    private void showPinScreen() {
        if (getSupportFragmentManager().findFragmentByTag("PIN") != null) {
            return; // the pad restored after a rotation asks for the PIN
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Added over android.R.id.content and not put on the back stack; commitAllowingStateLoss
        // lets it show even after the state was saved.
        transaction.add(android.R.id.content, PinFragment.newInstance(0), "PIN");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onPinEntered(int nextPage) {
        // Set before the callback runs, so any later checkAccess passes the PIN step.
        pinEntered = true;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("PIN");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        // Cleared before the callback runs, so the waiting start is answered only once.
        AccessCallback callback = pendingAccess;
        pendingAccess = null;
        if (callback != null) {
            callback.onResult(true);
        }
    }

    /** The registration at the start was done or skipped: the start goes on. */
    public void onRegistrationDone() {
        // Both flags are cleared before the checkAccess below, so that check passes the
        // registration step and the lock.
        registered = true;
        accessLocked = false;
        // The registration pages go (also those restored after a rotation): the start shows its screen.
        getSupportFragmentManager().popBackStackImmediate(getBackStackRootName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        AccessCallback callback = pendingAccess;
        pendingAccess = null;
        if (callback != null) {
            // The waiting start is checked again rather than granted, so a PIN still applies after
            // the registration.
            checkAccess(callback);
        }
    }

    @Override
    public void onPinLockout() {
        // The waiting start is dropped and the activity ends; its callback never gets a result.
        pendingAccess = null;
        finish();
    }

    // ----- activities and links -----

    /** The activity the launcher starts. */
    public Class getLaunchActivityClass() {
        // Falls back to this activity's class when there is no launcher intent, it has no
        // component, or its class cannot be loaded.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null && intent.getComponent() != null) {
            try {
                return Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                // falls through to this activity's class
            }
        }
        return getClass();
    }

    /** The onboarding pages are shown by the launch activity (extra "show-onboarding"). */
    public Class getOnboardingActivityClass() {
        return getLaunchActivityClass();
    }

    public void showImage(String path, boolean fullScreen) {
        Intent intent = new Intent(this, ImageActivity.class);
        intent.putExtra("image-filename", path);
        intent.putExtra("fullscreen", fullScreen);
        startActivity(intent);
    }

    public void openWebsite(String url) {
        if (StringUtils.isNotEmpty(url)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                showAlert(url);
            }
        }
    }

    /** Opens a link: a web address in the browser, anything else as a document of the app. */
    public void openLink(String link, int type) {
        // Only http, https and mailto links go outside the app; any other text is opened as a
        // document id.
        if (link.startsWith("http://") || link.startsWith("https://") || link.startsWith("mailto:")) {
            openWebsite(link);
        } else {
            showDocument(link);
        }
    }

    /** An extra drawer item of the app definition, opened by its type with its data. */
    public void openMenuItem(MenuItemDef item) {
        String data = item.getValue(ItemField.DATA);
        MenuItemType type = item.getType();
        // DOCUMENT and FEED use the data as an id and IMAGE as a file name under illustrations/;
        // any other type opens non-empty data as a link.
        if (type == MenuItemType.DOCUMENT) {
            showDocument(data);
        } else if (type == MenuItemType.FEED) {
            showFeed(data);
        } else if (type == MenuItemType.IMAGE) {
            showImage("illustrations/" + data, false);
        } else if (StringUtils.isNotEmpty(data)) {
            openLink(data, 0);
        }
    }

    /** The drawer items the app definition adds (ids 1000 on, in the order of the definition). */
    protected void addCustomMenuItems(Menu menu, int groupId) {
        java.util.List items = getConfig().getExtraMenuItems();
        for (int i = 0; i < items.size(); i++) {
            MenuItemDef item = (MenuItemDef) items.get(i);
            if (isMenuItemAvailable(item)) {
                // Id and order are 1000 plus the item's index in the full list, so a hidden item
                // leaves a gap: with items 0 and 2 shown, they get 1000 and 1002.
                menu.add(groupId, 1000 + i, 1000 + i, localize(item.getValue(ItemField.TITLE)));
            }
        }
    }

    /** The app goes to the background: the user's data is written out. */
    protected void pauseServices() {
        getReaderApp().getHistory().save();
    }

    /** The app is back: the audio bar shows the audio state again. */
    protected void resumeServices() {
        getReaderApp().getAudioController().refresh();
    }

    protected boolean isMenuItemAvailable(MenuItemDef item) {
        // Items with a null type are left out of the drawer.
        return item.getType() != null;
    }

    public void showDocument(String documentId) {
        showFragment(DocumentFragment.newInstance(documentId), "Fragment-Document");
        getSupportFragmentManager().executePendingTransactions(); // the page reads its title
        // Set after the fragment is in place, so showFragment recorded the type of the screen
        // being covered.
        setScreenType(8);
        updateActionBar();
    }

    public String getDocumentTitle() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Document");
        return fragment instanceof DocumentFragment ? ((DocumentFragment) fragment).getTitle() : "";
    }

    public void showFeed(String feedId) {
        showFragment(FeedFragment.newInstance(feedId), "Fragment-Feed");
        getSupportFragmentManager().executePendingTransactions();
        // Unlike documents, feeds are also pushed to the screen history with their id.
        getScreenHistory().push(9, feedId);
        setScreenType(9);
        updateActionBar();
    }

    public String getFeedTitle() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Feed");
        return fragment instanceof FeedFragment ? ((FeedFragment) fragment).getTitle() : "";
    }

    /** The share screen: the app's link, its download link or its installation file (screen 4). */
    public void shareApp() {
        showFragment(new app.audiobook.ui.ShareFragment(), "Share_App");
        setScreenType(4);
        updateActionBar();
    }

    // ----- users (registration access mode) -----

    public boolean canManageUsers() {
        // False before the library is loaded, so the user pages are not offered before the
        // configuration exists.
        return isLibraryLoaded() && getConfig().getAccessConfig().getAccessMode() == AccessMode.REGISTRATION;
    }

    public void addUser() {
        showFragment(UserFragment.newInstance(UserFragment.ADD_USER), "Users");
        setScreenType(22);
        updateActionBar();
    }

    public void showUserList() {
        showFragment(UserFragment.newInstance(UserFragment.USER_LIST), "Users");
        setScreenType(20);
        updateActionBar();
    }

    public void shareUserList() {
        // Works only while the fragment tagged "Users" is a UserFragment; otherwise nothing
        // happens.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Users");
        if (fragment instanceof UserFragment) {
            ((UserFragment) fragment).share();
        }
    }

    protected void showAccountPage() {
        showFragment(AccountHomeFragment.newInstance(), "Account");
        setScreenType(30);
        updateActionBar();
    }

    // The account pages (AccountFragment.AccountPageListener); their screen types are their extra offsets.

    private void showAccountFragment(app.account.AccountFragment fragment, int screenType) {
        // Every account page shares the tag "Account" and sets its own screen type, from 31 to 36.
        showFragment(fragment, "Account");
        setScreenType(screenType);
        updateActionBar();
    }

    public void openSignIn() {
        showAccountFragment(app.account.SignInFragment.newInstance(), 32);
    }

    public void openSignUp() {
        showAccountFragment(app.account.SignUpFragment.newInstance(), 31);
    }

    public void openChangePassword() {
        showAccountFragment(app.account.ChangePasswordFragment.newInstance(), 33);
    }

    public void openChangeProfile() {
        showAccountFragment(app.account.EditProfileFragment.newInstance(), 34);
    }

    /** A new email is confirmed with the password first. */
    public void updateProfile(String email, String userName) {
        showAccountFragment(app.account.ChangeEmailFragment.newInstance(1, email, userName), 35);
    }

    /** Back to the account home, which shows the account as it is now. */
    public void profileSaved() {
        showAccountPage();
    }

    public void deleteAccount() {
        showAccountFragment(app.account.DeleteAccountFragment.newInstance(), 36);
    }

    // ----- screens and fragments -----

    public int getScreenType() {
        return screenType;
    }

    public void setScreenType(int screenType) {
        this.screenType = screenType;
    }

    /** The screen type of the fragment on show, for when it was not set (0). */
    protected int resolveScreenType() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContentContainerId());
        HistoryItem item = getScreenHistory().getCurrent();
        int index = getSupportFragmentManager().getBackStackEntryCount();
        // With n back-stack entries and a type recorded at index n, the screen on show is the one
        // entry n+1 covered, so that type wins and the history goes back to its last item of that
        // type. For example, coveredScreenTypes [0, 8] with one entry left gives 8.
        if (fragment != null && index < coveredScreenTypes.size()) {
            // the type it had when a screen was put over it; the screens opened since leave the history
            screenType = coveredScreenTypes.get(index);
            getScreenHistory().restore(getScreenHistory().findLast(screenType));
        } else if (fragment != null && item != null) {
            // Otherwise the current history item gives the type; with neither, the stored type
            // stays.
            screenType = item.getType();
        }
        return screenType;
    }

    /** The id of the view that holds the screens. */
    public abstract int getContentContainerId();

    public void showFragment(Fragment fragment, String tag) {
        // The keyboard is hidden before the screen changes.
        hideKeyboard();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(getContentContainerId(), fragment, tag);
        // The first entry is named by getBackStackRootName, so popping that name inclusively
        // clears every screen; later entries carry their own tag.
        transaction.addToBackStack(hasBackStack() ? tag : getBackStackRootName());
        transaction.commitAllowingStateLoss();
        // Read after commit but before the transaction runs, so this is the count without the new
        // entry: the covered type goes at index n, and any stale types at or above n are dropped
        // first.
        int index = getSupportFragmentManager().getBackStackEntryCount();
        coveredScreenTypes.subList(Math.min(index, coveredScreenTypes.size()), coveredScreenTypes.size()).clear();
        coveredScreenTypes.add(getScreenType());
    }

    public boolean hasBackStack() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    /** The name of the first back-stack entry: popping it inclusively clears the stack. */
    public String getBackStackRootName() {
        return "root";
    }

    protected void onBackStackCleared() {
        hideKeyboard();
    }

    protected void onBackHandled() {
        hideKeyboard();
    }

    /** Back within the activity: true if the subclass handled it. */
    protected boolean handleBackPressed() {
        return false;
    }

    /**
     * Back one screen: the top back-stack entry goes and the screen under it shows again, with
     * its screen type (0, worked out again, when not known). Without a back stack, as the back key.
     */
    public void navigateBack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With nothing to pop, or after the state was saved, back goes to the dispatcher, as the
        // back key would.
        if (!hasBackStack() || fragmentManager.isStateSaved()) {
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        // Pops at once, so the count on the next line is already the new one.
        fragmentManager.popBackStackImmediate();
        int index = fragmentManager.getBackStackEntryCount();
        // For example, popping down to one entry with coveredScreenTypes [0, 8] sets 8; an index
        // past the list sets 0, for resolveScreenType to work out.
        setScreenType(index < coveredScreenTypes.size() ? coveredScreenTypes.get(index) : 0);
        onBackHandled();
        updateActionBar();
    }

    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // While an access page holds the start, back ends the activity.
            if (accessLocked) {
                finish();
            } else if (!handleBackPressed()) {
                // The callback turns itself off for one dispatch so the default back handling runs
                // without calling it again, then turns itself back on.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        }
    };

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean isBusy() {
        // Only the progress from showProgress counts, and only while it is added to the fragment
        // manager.
        return progressDialog != null && progressDialog.isAdded();
    }

    // ----- dialogs and messages -----

    public void showDialog(ProgressDialogSpec spec) {
        // Any earlier dialog is dismissed first, so currentDialog tracks at most one.
        dismissDialog();
        ProgressDialog dialog = ProgressDialog.newInstance(spec);
        currentDialog = dialog;
        dialog.show(getSupportFragmentManager(), "Dialog");
    }

    public void dismissDialog() {
        if (currentDialog != null) {
            // dismissAllowingStateLoss lets this run even after the state was saved.
            currentDialog.dismissAllowingStateLoss();
            currentDialog = null;
        }
    }

    public void showMessage(String title, String message) {
        // Every message, dialog and progress is closed before the new message shows.
        dismissMessageDialog();
        messageDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showAlert(String message) {
        showMessage("", message);
    }

    public void showNotification(String title, String description) {
        showMessage(title, description);
    }

    /** Closes the messages and progress shown, also those shown as a dialog (showMessage(spec)). */
    public void dismissMessageDialog() {
        dismissDialog();
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    /** Closes the progress of showProgress only. */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    public void showProgress(ProgressDialogSpec spec) {
        // A progress replaces any message or dialog on show; it is tagged "Progress", apart from
        // "Dialog" and "Choice".
        dismissMessageDialog();
        progressDialog = ProgressDialog.newInstance(spec);
        progressDialog.show(getSupportFragmentManager(), "Progress");
    }

    public void showMessage(ProgressDialogSpec spec) {
        showDialog(spec);
    }

    public void updateProgress(int percent) {
        if (progressDialog != null) {
            // Ignored when no progress is on show.
            progressDialog.setProgress(percent);
        }
    }

    /** A choice between texts; the listener gets the chosen value in the setting. */
    public void showChoiceDialog(String titleKey, String[] labels, String[] values, String value,
                                 SettingsController listener) {
        ListPickerFragment picker = ListPickerFragment.newInstance(localize(titleKey), labels, values, value);
        picker.setListener(listener);
        // Tracked like other dialogs, so the next showDialog dismisses it.
        currentDialog = picker;
        picker.show(getSupportFragmentManager(), "Choice");
    }

    public void showSettingDialog(SettingItem setting, SettingsController listener) {
        // The picker works on the settings list's own entry, so the value picked keeps its key
        ListPickerFragment picker = ListPickerFragment.newInstanceForIndex(getLibrary().getPendingItems().indexOf(setting));
        picker.setListener(listener);
        currentDialog = picker;
        picker.show(getSupportFragmentManager(), "Choice");
    }

    @Override
    public void onDialogConfirmed(int dialogId) {
        // Cleared when the dialog reports back, so dismissDialog does not dismiss it a second
        // time.
        currentDialog = null;
    }

    @Override
    public void onDialogCancelled(int dialogId) {
        currentDialog = null;
    }

    // ----- drawer -----

    /** Shows the root view and finds the drawer and its navigation view in it. */
    protected void initDrawerLayout(int drawerLayoutId, int navigationViewId) {
        View root = getRootView();
        // Only a root view that is not yet attached becomes the content; because setContentView
        // replaces what was shown, an existing loading view is detached and added again on top.
        if (root != null && root.getParent() == null) {
            setContentView(root);
            if (loadingView != null) {
                ViewGroup parent = (ViewGroup) loadingView.getParent();
                if (parent != null) {
                    parent.removeView(loadingView);
                }
                showLoadingScreen();
            }
        }
        // Either may be null when the layout has no such view; hasDrawer checks both.
        drawerLayout = (DrawerLayout) findViewById(drawerLayoutId);
        navigationView = (NavigationView) findViewById(navigationViewId);
    }

    /** The view the activity shows (see initDrawerLayout). */
    public View getRootView() {
        return findViewById(android.R.id.content);
    }

    protected void initDrawerToggle(Toolbar toolbar) {
        // The toggle is made once; later calls only recolour and sync it.
        if (drawerLayout != null && drawerToggle == null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open,
                    R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            // The toolbar's navigation button goes back one screen whenever the drawer indicator
            // is turned off.
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateBack();
                }
            });
        }
        if (drawerToggle != null) {
            drawerToggle.getDrawerArrowDrawable().setColor(getToolbarTextColor());
            // syncState makes the indicator match whether the drawer is open.
            drawerToggle.syncState();
        }
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }

    public boolean hasDrawer() {
        return drawerLayout != null && navigationView != null;
    }

    public boolean isDrawerIndicatorShown() {
        return drawerToggle != null && drawerToggle.isDrawerIndicatorEnabled();
    }

    public boolean isDrawerOpen() {
        return hasDrawer() && drawerLayout.isDrawerOpen(navigationView);
    }

    public void openDrawer() {
        if (hasDrawer()) {
            drawerLayout.openDrawer(navigationView);
        }
    }

    public void closeDrawer() {
        if (hasDrawer()) {
            drawerLayout.closeDrawer(navigationView);
        }
    }

    public void refreshDrawer() {
        if (hasDrawer()) {
            navigationView.invalidate();
        }
    }

    /** The drawer items take the text colour of the "ui.drawer" style. */
    public void refreshDrawerFonts() {
        applyDrawerColors();
    }

    public void applyDrawerColors() {
        // The style colours need the library's configuration, so before it loads the drawer keeps
        // its own colours.
        if (hasDrawer() && isLibraryLoaded()) {
            // White background and black text unless the "ui.drawer" and "ui.drawer.item" styles
            // give colours; the icons take the text colour.
            int background = parseStyleColor("ui.drawer", "background-color", Color.WHITE);
            int text = parseStyleColor("ui.drawer.item", "color", Color.BLACK);
            navigationView.setBackgroundColor(background);
            navigationView.setItemTextColor(ColorStateList.valueOf(text));
            navigationView.setItemIconTintList(ColorStateList.valueOf(text));
        }
    }

    protected void setDrawerHeaderImage(int headerId, int drawableId) {
        if (hasDrawer() && navigationView.getHeaderCount() > 0) {
            ImageView image = (ImageView) navigationView.getHeaderView(0).findViewById(headerId);
            if (image != null) {
                image.setImageResource(drawableId);
            }
        }
    }

    // ----- toolbar and menus -----

    private int parseStyleColor(String selector, String property, int defaultColor) {
        String value = getConfig().getStyleProperty(selector, property);
        // A missing or empty property gives the default; otherwise ColorUtils.parseColor reads the
        // value, with the same default passed in.
        return StringUtils.isNotEmpty(value) ? app.util.ColorUtils.parseColor(value, defaultColor) : defaultColor;
    }

    public String getToolbarColor() {
        String color = getConfig().getStyleProperty("ui.bar.action", "background-color");
        // The action bar style's background wins; otherwise the theme's PrimaryColor for the
        // current colour theme is used.
        return StringUtils.isNotEmpty(color) ? color
                : getConfig().getThemeSettings().getColor("PrimaryColor", getConfig().getColorTheme());
    }

    public int getToolbarTextColor() {
        return parseStyleColor("ui.bar.action", "color", Color.WHITE);
    }

    /** Light or dark system bar icons follow the toolbar colour. */
    public int getToolbarStyle() {
        // A light toolbar gives 1, for dark system bar icons; black is the default passed to
        // parseColor.
        return isLightColor(app.util.ColorUtils.parseColor(getToolbarColor(), Color.BLACK)) ? 1 : 0;
    }

    /** The style of the bottom panels (selectors, text appearance): 1 for light on dark. */
    public int getPanelStyle() {
        return getToolbarStyle();
    }

    public Typeface getTitleTypeface(String styleName) {
        return getFontManager().loadTypefaceFromStyle(this, getLibrary(), styleName);
    }

    protected void clearToolbarActions() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Only the spinner added by showToolbarProgress, found by its tag, is removed.
            View progress = toolbar.findViewWithTag("toolbar-progress");
            if (progress != null) {
                toolbar.removeView(progress);
            }
        }
    }

    protected void showToolbarProgress() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The tag check keeps at most one spinner in the toolbar.
        if (toolbar != null && toolbar.findViewWithTag("toolbar-progress") == null) {
            ProgressBar progressBar = new ProgressBar(this);
            progressBar.setTag("toolbar-progress");
            progressBar.setIndeterminate(true);
            toolbar.addView(progressBar, new Toolbar.LayoutParams(dpToPx(24), dpToPx(24), Gravity.END));
        }
    }

    /** Lays out the toolbar in the text direction of the interface. */
    protected void updateToolbarLayout() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setLayoutDirection(isRightToLeft() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        }
    }

    /** Refreshes the titles and actions of the action bar for the screen on show. */
    protected void updateActionBar() {
        // Invalidating the options menu makes it be built again, which is where the titles and
        // actions are set.
        supportInvalidateOptionsMenu();
    }

    protected void tintOverflowIcon(int toolbarId) {
        Toolbar toolbar = (Toolbar) findViewById(toolbarId);
        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            // mutate keeps the tint from spreading to other users of the same drawable.
            Drawable icon = DrawableCompat.wrap(toolbar.getOverflowIcon().mutate());
            DrawableCompat.setTint(icon, getToolbarTextColor());
            toolbar.setOverflowIcon(icon);
        }
    }

    public Drawable getTintedDrawable(int drawableId, int color) {
        Drawable drawable = ContextCompat.getDrawable(this, drawableId);
        if (drawable == null) {
            return null;
        }
        // The drawable is mutated before tinting, so other users of the same resource keep their
        // colour; a missing resource gives null.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    protected void setMenuIcon(MenuItem item, int drawableId, int color) {
        if (item != null) {
            item.setIcon(getTintedDrawable(drawableId, color));
        }
    }

    protected void setMenuTitle(MenuItem item, String key, Typeface typeface) {
        if (item != null) {
            item.setTitle(localize(key));
        }
    }

    public int getActionBarHeight() {
        TypedValue value = new TypedValue();
        // The theme's action bar size converted to pixels; 56 dp when the theme does not define
        // it.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
        }
        return dpToPx(56);
    }

    public int getActionButtonWidth() {
        return dpToPx(48);
    }

    public int getNavigationButtonWidth() {
        return dpToPx(56);
    }

    // ----- system bars and screen -----

    private WindowInsetsControllerCompat getInsetsController() {
        return WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    }

    public void showStatusBar() {
        getInsetsController().show(WindowInsetsCompat.Type.statusBars());
    }

    public void hideStatusBar() {
        getInsetsController().hide(WindowInsetsCompat.Type.statusBars());
    }

    public void showNavigationBar() {
        getInsetsController().show(WindowInsetsCompat.Type.navigationBars());
    }

    public void hideNavigationBar() {
        getInsetsController().hide(WindowInsetsCompat.Type.navigationBars());
    }

    public void showSystemUi() {
        getInsetsController().show(WindowInsetsCompat.Type.systemBars());
    }

    public void hideSystemUi() {
        WindowInsetsControllerCompat insetsController = getInsetsController();
        // Bars hidden this way come back for a moment on a swipe from the screen edge.
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insetsController.hide(WindowInsetsCompat.Type.systemBars());
    }

    public void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    public void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /** The layout direction, the screen-on flag and the no-screenshots flag the settings ask for. */
    protected void applyScreenSettings() {
        // Before the library loads the direction follows the text, and getTextDirection then gives
        // 0, so the layout is left to right.
        LayoutDirection direction = isLibraryLoaded() ? getConfig().getLayoutDirection() : LayoutDirection.FROM_TEXT;
        // Right to left when the setting says so, when it follows a right-to-left text, or when it
        // follows a right-to-left interface language.
        boolean rtl = direction == LayoutDirection.RIGHT_TO_LEFT || direction == LayoutDirection.FROM_TEXT && getTextDirection() == 1
                || direction == LayoutDirection.FROM_INTERFACE_LANGUAGE && LocaleUtils.isRtl(getInterfaceLanguage().getCode());
        getWindow().getDecorView().setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Screenshots are blocked only when both the feature and security are on; otherwise
        // FLAG_SECURE is cleared, so turning the setting off takes effect at once.
        if (isFeatureEnabled("security-prevent-screenshots") && isSecurityEnabled()) {
            preventScreenshots();
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The screen-on flag is set or cleared on every call, so it always matches the current
        // setting.
        if (isFeatureEnabled("keep-screen-on")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** 1 for right to left. */
    protected int getTextDirection() {
        return isLibraryLoaded() && getConfig().isRtl() ? 1 : 0;
    }

    public boolean isRightToLeft() {
        return getTextDirection() == 1;
    }

    protected void setSystemBarColors(int style, int color) {
        WindowInsetsControllerCompat insetsController = getInsetsController();
        // Status bar icons follow the style passed in; navigation bar icons follow how light the
        // colour is.
        insetsController.setAppearanceLightStatusBars(style == 1);
        insetsController.setAppearanceLightNavigationBars(isLightColor(color));
    }

    private static boolean isLightColor(int color) {
        return app.util.ColorUtils.isLight(Color.red(color), Color.green(color), Color.blue(color), 0.5);
    }

    public void applyNavigationBarColor(int color) {
        getInsetsController().setAppearanceLightNavigationBars(isLightColor(color));
    }

    public void requestInsetsRefresh() {
        androidx.core.view.ViewCompat.requestApplyInsets(getWindow().getDecorView());
    }

    public int getBottomInset() {
        WindowInsetsCompat insets = androidx.core.view.ViewCompat.getRootWindowInsets(getWindow().getDecorView());
        // 0 while the window has no insets yet.
        return insets != null ? insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom : 0;
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isLargeScreen() {
        // Large and extra-large screen sizes both count.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int dpToPx(int dp) {
        // Rounded to the nearest pixel: 24 dp at density 2.0 gives 48 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // ----- hooks of the settings panels -----

    protected void onColorThemeChanged() {
        updateActionBar();
    }

    protected void onAppearanceChanged() {
        updateActionBar();
    }

    /**
     * The colour theme picked in the text appearance panel: put in force (an unknown one falls
     * back to Normal), kept for the next start, and the screen on show restyled with it.
     */
    public void selectColorTheme(String theme) {
        getConfig().setColorTheme(theme);
        getConfig().applyColorTheme();
        // The name is read back from the configuration after applyColorTheme, so what is stored is
        // the theme in force, not necessarily the name asked for.
        getPreferences().edit().putString("color-theme", getConfig().getColorTheme()).apply();
        Fragment current = getSupportFragmentManager().findFragmentById(getContentContainerId());
        // Only an editor fragment restyles itself at once; in the base class, other screens get
        // only the action bar refresh from onColorThemeChanged.
        if (current instanceof app.reader.BaseEditorFragment) {
            ((app.reader.BaseEditorFragment) current).applyTheme();
        }
        onColorThemeChanged();
    }

    protected void onTextSizeChanged(int size) {
        getConfig().setFontSize(size);
    }

    protected void onLineHeightChanged(int lineHeight) {
    }

    // ----- activity -----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is tied to this activity's lifecycle, so it stops when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        if (savedInstanceState != null) { // recreated (a rotation): the screens as they were
            screenType = savedInstanceState.getInt("screen-type");
            screenHistory = (ScreenHistory) savedInstanceState.getSerializable("screen-history");
            // onSaveInstanceState always writes this list, so it is present whenever a saved state
            // is.
            coveredScreenTypes.addAll(savedInstanceState.getIntegerArrayList("covered-screen-types"));
            accessLocked = savedInstanceState.getBoolean("access-locked");
            registered = savedInstanceState.getBoolean("registered");
            currentDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("Choice"); // a picker left open closes at its pick
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Everything onCreate restores is written here; pinEntered is not.
        outState.putInt("screen-type", screenType);
        outState.putSerializable("screen-history", screenHistory);
        outState.putIntegerArrayList("covered-screen-types", new ArrayList<>(coveredScreenTypes));
        outState.putBoolean("access-locked", accessLocked);
        outState.putBoolean("registered", registered); // a skipped registration is not asked again on a rotation
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the home button first, so it can open or close the drawer.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (drawerToggle != null) {
            // The toggle is told of the change so its indicator fits the new configuration.
            drawerToggle.onConfigurationChanged(configuration);
        }
    }
}
