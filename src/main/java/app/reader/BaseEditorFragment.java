/*
 * Gives the reader's screens one shared set of helpers on top of BottomNavFragment. onAttach fills
 * the library field, and most helpers forward to inherited methods, the app, or the library's
 * settings. The root view given to initRootView is stored, and the size, inset, container and
 * theme helpers read it, using getView when it is missing. requestAudioFile turns a section's
 * audio into a local path by copying bundled assets into the cache, or reports through the
 * FileCallback that a download is needed or that the file is missing. The dialog helpers go
 * through the host activity's progress dialog.
 */
package app.reader;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

import app.audiobook.ui.BottomNavFragment;
import app.audiobook.ui.ProgressDialogSpec;
import app.common.ContentWebView;
import app.common.DialogButton;
import app.audio.AudioPlayer;
import app.audio.FileRequest;
import app.callbacks.FileCallback;
import app.main.AiAppBase;
import app.main.FileHelper;
import app.util.ImageLoader;
import app.model2.Asset;
import app.model2.AssetKind;
import app.model2.AudioFile;
import app.publication.Chapter;
import app.publication.ParseContext;
import app.publication.Publication;
import app.publication.Reference;
import app.util.FileUtil;
import app.util.StringUtils;
import app.model2.Catalog;
import app.model2.Navigation;
import app.model2.NavigationGroup;
import app.model2.ProgressStyle;
import app.model2.SettingsStore;
import app.navigation.PlaylistSection;
import app.publication.LibraryLoader;
import app.publication.ScriptureReader;
import app.theme.AppSettings;
import app.ui.FontManager;
import app.ui.PermissionHelper;
import app.ui.TextRenderer;
import org.renvaren.app.lib.common.ai.AIManager;

/**
 * Base of the reader's own screens (pages, contents, search, song lists, plans, layouts, text on
 * image, radio ...). On top of the bottom navigation it gives them the library and its
 * settings, the screen's root view with the containers the navigation goes in, the theme
 * refresh, style colours, text input helpers and progress dialogs.
 *
 * Several names stand for one thing because the screens call them so: the screen number
 * (getScreenId, getMenuId, getFragmentType, getScreenType, getNavigationId, getFragmentId) and the
 * theme refresh (applyTheme, onThemeChanged, refreshLayout, refreshControls, updateTheme,
 * refreshViews) each run as a chain, so a screen overrides any one link.
 */
public abstract class BaseEditorFragment extends BottomNavFragment {
    /** The library the screen shows; set when the screen is attached. */
    protected ScriptureReader library;
    /**
     * Set by initRootView. While it is null, getMainView uses getView instead.
     */
    private View mainView;
    /**
     * Only stored here and read back through getPaneIndex; it starts at 0.
     */
    private int paneIndex = 0;
    /**
     * Created on the first call to getTextRenderer and reused for the life of this fragment.
     */
    private TextRenderer textRenderer;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A reader set through setReader before attaching is kept, because getLibrary fills the
        // field only while it is null.
        library = getLibrary();
        // The host hears the taps on the screen's bottom navigation.
        if (context instanceof NavItemListener) {
            // A context that does not implement NavItemListener leaves the inherited field as it
            // was.
            navItemListener = (NavItemListener) context;
        }
    }

    /** Shows this library instead of the app's. */
    public void setReader(ScriptureReader reader) {
        this.library = reader;
    }

    public void setBook(ScriptureReader reader) {
        setReader(reader);
    }

    // ---- screen number -------------------------------------------------------------------

    @Override
    public int getPageId() {
        // Each link calls the next one, down to the inherited getFragmentId. A screen that
        // overrides one link keeps the links after it from deciding getPageId.
        return getScreenId();
    }

    public int getScreenId() {
        return getMenuId();
    }

    public int getMenuId() {
        return getFragmentType();
    }

    public int getFragmentType() {
        return getScreenType();
    }

    public int getScreenType() {
        return getNavigationId();
    }

    public int getNavigationId() {
        return getFragmentId();
    }

    // ---- app and library -----------------------------------------------------------------

    protected AiAppBase getApp() {
        // The cast throws ClassCastException when the host app is not an AiAppBase.
        return (AiAppBase) getHostApp();
    }

    /** The library set on the screen, else the app's. */
    protected ScriptureReader getLibrary() {
        // Fills the field only once, while an activity exists. Before that it returns null, and
        // afterwards it keeps that reader even if the app later switches readers.
        if (library == null && getActivity() != null) {
            library = getApp().getScriptureReader();
        }
        return library;
    }

    protected ScriptureReader getReader() {
        return getLibrary();
    }

    protected ScriptureReader getScripture() {
        return getLibrary();
    }

    protected ScriptureReader getPublication() {
        return getLibrary();
    }

    /** Loads the pictures the app definition names. */
    protected ImageLoader getImageLoader() {
        // Builds a new loader on every call. requireContext throws IllegalStateException when the
        // fragment is not attached.
        return new ImageLoader(requireContext());
    }

    /** The app's audio player (the one playing now), or null. */
    protected AudioPlayer getAudioPlayer() {
        return getApp().getPlaybackManager().getAudioPlayer();
    }

    protected ScriptureReader getStorage() {
        return getLibrary();
    }

    /** The application's context (for files, fonts and the media store). */
    protected Context getAppContext() {
        return requireContext().getApplicationContext();
    }

    /** The app definition's settings: features, styles, colours and fonts. */
    /** The style of a selector as the app and its current book collection define it. */
    protected app.css.CssStyle getStyle(ScriptureReader reader, String selector) {
        // The result depends on the reader's selected book, so the same selector can give
        // different styles after the book changes.
        return reader.getSettings().getStyle(selector, reader.getSelectedBook());
    }

    /**
     * Gives a view the style of a selector: its font, size and colour, and its background colour
     * on a shape that can take rounded corners.
     */
    protected void applyStyle(ScriptureReader reader, android.widget.TextView view, String selector, app.css.CssStyle style) {
        // The font is always applied, but the background changes only when the style gives a
        // non-empty background-color.
        getViewStyler().applyFont(reader, view, style, requireContext());
        String background = reader.getSession().getStyleValue(style, "background-color");
        if (app.util.StringUtils.isNotEmpty(background)) {
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            // Color.parseColor throws IllegalArgumentException for a value it cannot read. The new
            // shape replaces the view's existing background.
            shape.setColor(android.graphics.Color.parseColor(background));
            view.setBackground(shape);
        }
    }

    protected app.theme.ReaderSettings getConfig() {
        return getLibrary().getSettings();
    }

    protected SettingsStore getUserSettings() {
        return getSettingsStore();
    }

    protected SharedPreferences getPreferences() {
        return getSharedPrefs();
    }

    /** The assistant's manager for the AI provider the app definition names. */
    protected AIManager getAIManager() {
        AiAppBase app = getApp(); // none once the screen has left its activity
        // Callers must handle null, which comes back once the screen has no app.
        return app != null ? app.getAiManager() : null;
    }

    protected PermissionHelper getPermissionHelper() {
        return new PermissionHelper(getActivity());
    }

    /** Draws text for text on image. */
    protected TextRenderer getTextRenderer() {
        // Created lazily from the activity present at the first call.
        if (textRenderer == null) {
            textRenderer = new TextRenderer(getActivity());
        }
        return textRenderer;
    }

    /** The app definition's features and their values. */
    protected Catalog getFeatures() {
        return getCatalog();
    }

    /** Reads books' texts into the library when a screen needs one not read yet. */
    protected LibraryLoader getBookLoader() {
        // A new loader on every call, reading from the app's bundled assets.
        return new LibraryLoader(requireContext().getAssets());
    }

    protected FontManager getViewStyler() {
        return getTextStyler();
    }

    /** The folder for temporary files (downloads being converted, images being exported). */
    protected String getTempDir() {
        // Only the path is built here; copyAssetToTemp creates the folder when it copies into it.
        // Android may clear the cache folder when storage is low.
        return new File(requireContext().getCacheDir(), "temp").getAbsolutePath();
    }

    /** The folder for the screen's working files (e.g. a cropped picture). */
    protected String getWorkFolder() {
        return new File(requireContext().getCacheDir(), "work").getAbsolutePath();
    }

    protected String getLocalizedString(String key) {
        return localize(key);
    }

    protected String translate(String key) {
        return localize(key);
    }

    // ---- colours -------------------------------------------------------------------------

    protected int getBackgroundColor() {
        // White is passed as the fallback for when "ui.background" gives no background-color.
        return getColorOr("ui.background", "background-color", Color.WHITE);
    }

    protected int getStyleColor(String selector, String property) {
        return getColor(selector, property);
    }

    protected int getStyleColor(String selector, String property, int defaultColor) {
        return getColorOr(selector, property, defaultColor);
    }

    protected int getThemeColor(String selector, String property) {
        return getColor(selector, property);
    }

    /**
     * The height of the action bar (0 when none is shown): BookPageFragment keeps popups below it
     * and takes it off the space for a page's picture.
     */
    protected int getMenuBackground() {
        Activity activity = getActivity();
        // A plain Activity without a support action bar, or an action bar that is hidden, gives 0.
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            return bar != null && bar.isShowing() ? bar.getHeight() : 0;
        }
        return 0;
    }

    /** The height of the system bar at the bottom, which popups keep clear of. */
    protected int getMenuTextColor() {
        View root = getMainView();
        WindowInsetsCompat insets = root != null ? ViewCompat.getRootWindowInsets(root) : null;
        // getRootWindowInsets returns null for a view that is not attached to a window, and then
        // the result is 0.
        return insets != null ? insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom : 0;
    }

    // ---- root view and navigation containers ---------------------------------------------

    /** Keeps the screen's root view, gives it the background and the window insets. */
    protected void initRootView(View root) {
        // Stored even when null, so a later getMainView falls back to getView.
        mainView = root;
        if (root != null) {
            root.setBackgroundColor(getBackgroundColor());
            applyWindowInsets(root);
        }
    }

    protected void setupRootView(View root) {
        initRootView(root);
    }

    protected void setRootView(LinearLayout root) {
        initRootView(root);
    }

    protected void setViewRoot(LinearLayout root) {
        initRootView(root);
    }

    protected View getMainView() {
        return mainView != null ? mainView : getView();
    }

    /** The layout that holds the screen and its navigation. */
    protected LinearLayout getContainer() {
        return getContentContainer();
    }

    protected LinearLayout getContentContainer() {
        View root = getMainView();
        // A root that is not a LinearLayout, such as a FrameLayout, gives null, so
        // getBottomBarParent gives null as well.
        return root instanceof LinearLayout ? (LinearLayout) root : null;
    }

    /** The layout the bottom navigation is added to; none unless the screen has one. */
    protected LinearLayout getListContainer() {
        return findContainer();
    }

    protected LinearLayout findContainer() {
        // Defaults to null, so getFallbackContainer offers nothing unless a screen overrides this
        // or getListContainer.
        return null;
    }

    @Nullable
    @Override
    protected LinearLayout getBottomBarParent() {
        // BottomNavFragment puts the bottom bar in the root LinearLayout first and falls back to
        // getFallbackContainer.
        return getContainer();
    }

    @Nullable
    @Override
    protected LinearLayout getFallbackContainer() {
        return getListContainer();
    }

    /** Shows the navigation with the entry of this section selected. */
    protected void setSection(PlaylistSection section) {
        showNavigationDefault(section);
    }

    protected void showSection(PlaylistSection section, String reference) {
        showNavigationFor(section, reference);
    }

    protected void initListView(ListView list) {
        applyListInsets(list);
    }

    protected void setupListView(ListView list) {
        applyListInsets(list);
    }

    protected void setupScrollingView(RecyclerView view) {
        applyRecyclerInsets(view);
    }

    protected ContentWebView createWebView(int backgroundColor) {
        ContentWebView view = new ContentWebView(getActivity());
        view.setBackgroundColor(backgroundColor);
        return view;
    }

    public int getPaneIndex() {
        return paneIndex;
    }

    public void setPaneIndex(int paneIndex) {
        this.paneIndex = paneIndex;
    }

    /** The share of the screen height the screen asks for when shown in a panel. */
    public int getPreferredHeightPercent() {
        // 100 asks for the full height of the screen.
        return 100;
    }

    protected boolean hasBorder() {
        return false;
    }

    // ---- sizes ---------------------------------------------------------------------------

    protected int dp(int value) {
        return dpToPx(value);
    }

    protected int dipToPixels(int value) {
        return dpToPx(value);
    }

    protected int getViewWidth() {
        View root = getMainView();
        // The width is 0 until layout has run, so before then the screen width is used;
        // getViewHeight works the same way.
        return root != null && root.getWidth() > 0 ? root.getWidth() : getScreenWidth();
    }

    protected int getViewHeight() {
        View root = getMainView();
        return root != null && root.getHeight() > 0 ? root.getHeight() : getScreenHeight();
    }

    protected int getDisplayHeight() {
        return getScreenHeight();
    }

    protected int getAvailableHeight() {
        return getViewHeight();
    }

    protected void setLandscapeOrientation() {
        lockLandscape();
    }

    protected void setPortraitOrientation() {
        lockPortrait();
    }

    protected boolean isToolbarShown() {
        Activity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            return bar != null && bar.isShowing();
        }
        return false;
    }

    // ---- theme ---------------------------------------------------------------------------

    /** Restyles the screen after the colours or fonts changed. */
    public void applyTheme() {
        onThemeChanged();
    }

    public void onThemeChanged() {
        refreshLayout();
    }

    public void refreshLayout() {
        refreshControls();
    }

    public void refreshControls() {
        updateTheme();
    }

    protected void updateTheme() {
        refreshViews();
    }

    protected void refreshViews() {
        View root = getMainView();
        // The last link of the theme chain, which repaints only the root background. A screen that
        // overrides an earlier link without calling super skips it.
        if (root != null) {
            root.setBackgroundColor(getBackgroundColor());
        }
    }

    // ---- text input ----------------------------------------------------------------------

    protected boolean isRtl() {
        // Reads the direction from the current resource configuration, so it follows the locale
        // rather than any single view.
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    protected void hideSoftKeyboard(EditText input) {
        hideKeyboard(input);
    }

    protected void showSoftKeyboard(EditText input) {
        showKeyboard(input);
    }

    /** Text typed on the input buttons; a screen with a text field puts it there. */
    protected void onTextChanged(String text) {
    }

    /** Replaces the selection of the field (or inserts at the cursor) with text. */
    protected void insertText(String text, EditText input) {
        if (input == null || text == null) return;
        Editable editable = input.getText();
        // The selection ends are -1 when the field has no selection, and clamping makes the text
        // go in at the start.
        int start = Math.max(input.getSelectionStart(), 0);
        int end = Math.max(input.getSelectionEnd(), 0);
        // min and max put a reversed selection in order, so a selection running from 5 back to 2
        // replaces characters 2 to 5.
        editable.replace(Math.min(start, end), Math.max(start, end), text);
    }

    /**
     * Adds the app's input buttons (config "input-buttons": one row per group) to the layout;
     * a tap types the button's text.
     */
    protected void addButtonBar(LinearLayout container) {
        if (container == null) return;
        // Clearing first keeps repeated calls from stacking duplicate rows.
        container.removeAllViews();
        Navigation navigation = getConfig().getNavigation();
        for (NavigationGroup group : navigation) {
            LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (String label : group) {
                if (label.isEmpty()) continue;
                Button button = new Button(getActivity());
                button.setText(label);
                button.setAllCaps(false);
                button.setOnClickListener(v -> onTextChanged(label));
                // Width 0 with weight 1 shares each row's width equally among its buttons.
                row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
            container.addView(row);
        }
    }

    // ---- exported files and audio files (text on image, verse videos) ---------------------

    protected FileHelper getFileManager() {
        return new FileHelper(requireContext());
    }

    /** The name of an exported file for a reference, e.g. "JHN_3_16". */
    protected String getExportName(Reference reference) {
        // A reference to book JHN, chapter 3, verses 16-18 gives "JHN_3_16-18" here, and the next
        // step makes it "JHN_3_16_18".
        String name = reference.getBookId() + "_" + reference.getChapter();
        if (reference.hasVerses()) {
            name += "_" + reference.getVerses();
        }
        // Any character other than ASCII letters, digits and underscore becomes an underscore, so
        // the name is safe to use as a file name.
        return name.replaceAll("[^A-Za-z0-9_]", "_");
    }

    /** Where an exported file for a reference is written: the export folder of the app's files. */
    protected String getExportPath(Reference reference, String extension) {
        File base = requireContext().getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and then internal
        // storage is used. The export folder itself is not created here.
        if (base == null) {
            base = requireContext().getFilesDir();
        }
        return FileUtil.joinPath(base.getAbsolutePath(), "export", getExportName(reference) + "." + extension);
    }

    /** The height of the bottom navigation, 0 while it is not shown. */
    protected int getBottomBarHeight() {
        // Also 0 before layout has run, because a view's height is 0 until it is measured.
        return navView != null ? navView.getHeight() : 0;
    }

    /** Audio is downloaded without asking unless the app's download mode is "prompt". */
    protected boolean canDownloadWithoutAsking() {
        // A missing setting also returns true, because "prompt".equals(null) is false.
        return !"prompt".equals(getCatalog().getString("audio-download-mode"));
    }

    /** The audio section of a chapter of a book. */
    protected ParseContext findAudio(Publication book, Chapter chapter) {
        // Returns null when either argument is null; otherwise it looks up the section by the
        // chapter's number.
        return book != null && chapter != null ? book.findSection(chapter.getNumber()) : null;
    }

    /**
     * Looks for the local file of a section's audio: a file shipped with the app is copied to the
     * temporary folder, a downloaded one is used where it is. A file of a download source that is
     * not on the device needs a download.
     */
    protected void requestAudioFile(ParseContext context, FileCallback callback) {
        AudioFile audioFile = context.getAudioFile();
        Asset asset = getMediaSource(audioFile);
        FileRequest request = new FileRequest(asset, audioFile);
        // Audio with no known source is treated as a bundled asset.
        AssetKind kind = asset != null ? asset.getKind() : AssetKind.ASSETS;
        String path = null;
        if (kind == AssetKind.ASSETS) {
            // Returns null when the copy fails, and since ASSETS is not a download kind, that case
            // ends in the not-found error below.
            path = copyAssetToTemp(FileUtil.getAssetPath(getContext(), audioFile.getFileName(), "audio"));
        } else if (audioFile.isDownloaded() && StringUtils.isNotEmpty(audioFile.getLocalPath())) {
            path = audioFile.getLocalPath();
        }
        // Exactly one of onFileReady, onDownloadRequired or onError is called, each with the same
        // request.
        if (path != null) {
            request.getResult().setPath(path);
            callback.onFileReady(request);
        } else if (kind == AssetKind.DOWNLOAD || kind == AssetKind.FCBH) {
            callback.onDownloadRequired(request);
        } else {
            request.getResult().setErrorMessage(localize("Audio_File_Not_Found"));
            callback.onError(request);
        }
    }

    private String copyAssetToTemp(String assetPath) {
        // The copy is named after the last path segment of the asset, so it overwrites an earlier
        // copy of that asset in the temp folder.
        File file = new File(getTempDir(), new File(assetPath).getName());
        file.getParentFile().mkdirs();
        try (InputStream in = requireContext().getAssets().open(assetPath); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            // A missing asset or a failed write returns null, and the callers treat that as no
            // local file.
            return null;
        }
    }

    protected void showErrorMessage(String message) {
        showError(message);
    }

    // ---- dialogs -------------------------------------------------------------------------

    /** The activity's progress: updateProgress moves it, hideProgress closes it. */
    protected void showProgress(ProgressDialogSpec spec) {
        showFindDialog(spec);
    }

    protected void hideProgress(ProgressDialogSpec spec) {
        refreshUi();
    }

    protected void hideProgressDialog(ProgressDialogSpec spec) {
        refreshUi();
    }

    /** A spinner while the screen loads; hiding it leaves a message shown meanwhile. */
    protected void showProgress() {
        // Shows an indeterminate spinner with an empty title and message.
        ProgressDialogSpec spec = new ProgressDialogSpec("", "");
        spec.setStyle(ProgressStyle.INDETERMINATE);
        showFindDialog(spec);
    }

    protected void hideProgress() {
        app.main.BaseActivity activity = getHostActivity();
        if (activity != null) {
            // The dismissal is posted to the UI thread, so background work may call this. With no
            // host activity it does nothing.
            activity.runOnUiThread(activity::dismissProgress);
        }
    }

    protected void showMessage(String title, String message) {
        ProgressDialogSpec spec = new ProgressDialogSpec(title, message);
        // The dialog shows only an OK button.
        spec.setButtons(EnumSet.of(DialogButton.OK));
        showProgressDialog(spec);
    }

    protected void showMessageDialog(String message) {
        showMessage("", message);
    }

    /** Counts a shared verse (image, video) in the analytics when the app definition enables them. */
    protected void shareTo(String shareType, Reference reference) {
        // No event is sent unless the app definition's book defaults are enabled.
        if (getLibrary().getAppDefinition().getBookDefaults().isEnabled()) {
            org.renvaren.app.lib.common.analytics.AnalyticsEventShareContent event = new org.renvaren.app.lib.common.analytics.AnalyticsEventShareContent();
            // A null reference is sent as an empty string, so the attribute is always present.
            event.withAttribute("shareType", shareType).withAttribute("shareReference", reference != null ? reference.toString() : "");
            getHostApp().getAnalytics().trackShareContent(event);
        }
    }

    protected void copyToClipboard(FragmentActivity activity, String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null, and then nothing is copied; the clip's label is
        // "text".
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }
}
