/*
 * Base fragment that builds a navigation bar from the session's navigation entries and keeps it in
 * step with orientation changes. It also gives subclasses shared helpers for playback, file
 * lookup, dialogs, text styling, window insets and orientation locking. In portrait, or when no
 * side layout exists, the bar is a Material BottomNavigationView placed in the fallback container.
 * In landscape with a side layout, it is a vertical LinearLayout of image buttons, each tagged
 * with a lightweight MenuItem. Both kinds record the choice in selectedItemId, pass it to
 * navItemListener, and are tinted by applyNavColors from session style properties. FindFileTask
 * resolves audio or video paths off the main thread, and a request id stored in settings lets only
 * the newest search report back.
 */
package app.audiobook.ui;

import app.builder.AppContext;
import app.builder.AppSession;

import app.model2.Artwork;
import app.model2.AudioFile;
import app.model2.Asset;
import app.model2.AssetKind;
import app.model2.Catalog;
import app.model2.DialogAction;
import app.model2.ProgressStyle;
import app.model2.SettingsStore;

import app.audio.AudioPlayer;
import app.audio.FileRequest;
import media.FileResolver;
import media.PlaybackResult;
import media.PlaybackSettings;

import app.util.BitmapUtil;
import app.util.FileUtil;

import playlist.PlaylistEntry;
import app.navigation.PlaylistSection;

import app.util.LocalizedStrings;
import common.PlayerConfig;
import app.util.StringUtils;

import app.writing.WritingSystem;

import app.ui.AppHost;
import app.main.BaseActivity;
import app.ui.FontManager;
import app.ui.MediaController;
import app.ui.NavIds;
import app.ui.ThemeRes;

import support.ControllerHandle;
import app.callbacks.FileCallback;
import support.ProgressListener;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Random;

public abstract class BottomNavFragment extends Fragment implements NavigationBarView.OnItemSelectedListener {
    /**
     * Caps how many playlist entries populateNavMenu examines. Hidden entries count toward the cap
     * too, so only ids 5000 to 5004 can ever be produced.
     */
    private static final int MAX_NAV_ITEMS = 5;

    /**
     * Minimal read-only MenuItem carrying an id, title and icon. It lets side-bar buttons hand
     * navItemListener the same kind of object a NavigationBarView would. Every other query returns
     * a fixed default such as false, 0 or null.
     */
    private static class NavMenuItem implements MenuItem {
        private final int itemId;
        private final String itemTitle;
        private final Drawable itemIcon;

        NavMenuItem(int itemId, String itemTitle, Drawable itemIcon) {
            this.itemId = itemId;
            this.itemTitle = itemTitle;
            this.itemIcon = itemIcon;
        }

        @Override
        public int getItemId() {
            return itemId;
        }

        @Override
        public Drawable getIcon() {
            return itemIcon;
        }

        @Override
        public boolean hasSubMenu() {
            return false;
        }

        @Override
        public int getGroupId() {
            return 0;
        }

        @Override
        public int getOrder() {
            return 0;
        }

        @Override
        public MenuItem setEnabled(boolean enabled) {
            return this;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean isCheckable() {
            return false;
        }

        @Override
        public MenuItem setCheckable(boolean checkable) {
            return this;
        }

        @Override
        public MenuItem setChecked(boolean checked) {
            return this;
        }

        @Override
        public boolean isChecked() {
            return false;
        }

        @Override
        public MenuItem setVisible(boolean visible) {
            return this;
        }

        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public SubMenu getSubMenu() {
            return null;
        }

        @Override
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            return null;
        }

        @Override
        public MenuItem setIcon(int iconRes) {
            return this;
        }

        @Override
        public MenuItem setIcon(Drawable icon) {
            return this;
        }

        @Override
        public int getNumericModifiers() {
            return 0;
        }

        @Override
        public MenuItem setNumericShortcut(char c, int nsld) {
            return this;
        }

        @Override
        public int getAlphabeticModifiers() {
            return 0;
        }

        @Override
        public MenuItem setAlphabeticShortcut(char alphaChar, int nsld) {
            return this;
        }

        @Override
        public Intent getIntent() {
            return null;
        }

        @Override
        public char getNumericShortcut() {
            return 0;
        }

        @Override
        public char getAlphabeticShortcut() {
            return 0;
        }

        @Override
        public MenuItem setShowAsActionFlags(int flags) {
            return this;
        }

        @Override
        public boolean isActionViewExpanded() {
            return false;
        }

        @Override
        public ActionProvider getActionProvider() {
            return null;
        }

        @Override
        public CharSequence getTitle() {
            return itemTitle;
        }

        /**
         * The condensed title is the same string as the full title.
         */
        @Override
        public CharSequence getTitleCondensed() {
            return itemTitle;
        }

        @Override
        public MenuItem setShortcut(char c, char d) {
            return this;
        }

        @Override
        public MenuItem setTitle(CharSequence title) {
            return this;
        }

        @Override
        public MenuItem setTitle(int titleRes) {
            return this;
        }

        @Override
        public MenuItem setIntent(Intent intent) {
            return this;
        }

        @Override
        public MenuItem setNumericShortcut(char c) {
            return this;
        }

        @Override
        public MenuItem setTitleCondensed(CharSequence title) {
            return this;
        }

        @Override
        public MenuItem setAlphabeticShortcut(char c) {
            return this;
        }

        @Override
        public MenuItem setActionProvider(ActionProvider provider) {
            return this;
        }

        @Override
        public boolean collapseActionView() {
            return false;
        }

        @Override
        public MenuItem setActionView(View view) {
            return this;
        }

        @Override
        public boolean expandActionView() {
            return false;
        }

        @Override
        public View getActionView() {
            return null;
        }

        @Override
        public void setShowAsAction(int actionEnum) {
        }

        @Override
        public MenuItem setActionView(int resId) {
            return this;
        }

        @Override
        public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
            return this;
        }

        @Override
        public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {
            return this;
        }
    }

    /**
     * Backslashes are doubled first so the backslashes added for quotes and newlines are not
     * doubled again. Carriage returns are dropped and line feeds become a literal backslash-n. For
     * example, a"b plus CR LF becomes a\"b\n. A null input yields an empty string.
     */
    protected static String escapeString(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n");
    }

    private DownloadManager downloadManager = null;
    private MediaController mediaController = null;
    /**
     * Handler bound to the main looper, exposed through getMainHandler so subclasses can post work
     * to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Filled from the "fragment-id" argument by readFragmentArgs; it stays 0 when the fragment has
     * no arguments.
     */
    protected int fragmentId;
    /**
     * Thin view inserted at index 0 of the fallback container by ensureSpacer. It is null until
     * first needed and again after removeSpacer.
     */
    protected View spacerView;

    /**
     * Current navigation view, either a NavigationBarView or a LinearLayout of buttons.
     * rebuildNavView replaces it with a new instance.
     */
    protected View navView;
    /**
     * Intended visibility, kept apart from the view itself so rebuildNavView can apply it to the
     * replacement view. hideNavView clears it even when no view exists yet.
     */
    private boolean navVisible = false;
    /**
     * Id of the selected entry (5000 or more), or 0 when nothing is selected. It survives rebuilds
     * and decides which side-bar button is tinted as selected.
     */
    private int selectedItemId = 0;

    /**
     * Receives selections from both navigation kinds. When it is null, bottom-bar selections
     * return false and button clicks only update the tint.
     */
    protected NavItemListener navItemListener;

    /**
     * Clears the given view, then adds one item per visible entry: a menu item for a
     * NavigationBarView, or an image button for a LinearLayout. It also works out which item to
     * mark selected. A nonzero preselectedItemId (used when rebuilding) wins. Otherwise an entry
     * is matched by section and nav reference.
     */
    private void populateNavMenu(View navigation, PlaylistSection section, String navReference, int preselectedItemId) {
        if (navigation instanceof NavigationBarView) {
            ((NavigationBarView) navigation).getMenu().clear();
        } else if (navigation instanceof LinearLayout) {
            ((LinearLayout) navigation).removeAllViews();
        }

        ArrayList<PlaylistEntry> playlist = getAppSession().getNavigationEntries();
        int navItemCount = 0;
        int toSelectId = 0;

        for (PlaylistEntry entry : playlist) {
            // Hidden entries still advance navItemCount, so each id keeps its playlist position.
            // If the second entry is hidden, the third still gets 5002.
            if (navItemCount >= MAX_NAV_ITEMS) break;
            if (!shouldShowItem(entry.getSection())) {
                navItemCount++;
                continue;
            }

            // The title is looked up by the code of the session's current writing system.
            String label = entry.getTitle(getAppSession().findFont().getCode());
            // Item ids are 5000 plus the entry's position in the playlist
            int itemId = navItemCount + 5000;

            Drawable icon = null;
            if (entry.hasIcon()) {
                // Asks for a 24dp square icon and falls back to the entry's default icon when no
                // icon of that size exists.
                int size = dpToPx(24);
                Artwork art = entry.getIcons().getIcon(size, size);
                if (art == null) {
                    art = entry.getIcons().getDefaultIcon();
                }

                Bitmap bitmap = BitmapUtil.loadBitmap(getAssetManager(), art.getPath());
                icon = new BitmapDrawable(getResources(), bitmap);
            }

            if (navigation instanceof NavigationBarView) {
                // Items go into group 0 (Menu.NONE); uncheckAllItems relies on this when it
                // toggles checkability for group 0.
                MenuItem mi = ((NavigationBarView) navigation).getMenu().add(Menu.NONE, itemId, Menu.NONE, label);
                mi.setIcon(icon);
            } else if (navigation instanceof LinearLayout) {
                addNavButton((LinearLayout) navigation, itemId, label, icon);
            }

            // Reference matching applies only when no id was preselected and the entry belongs to
            // the requested section. An entry with a reference matches an equal navReference. An
            // entry without a reference matches an empty or null navReference.
            boolean explicitlySelected = (preselectedItemId == itemId);
            boolean matchesByReference =
                    preselectedItemId == 0 &&
                            entry.getSection() == section &&
                            (
                                    (entry.getTarget().hasReference() && navReference != null && navReference.equals(entry.getTarget().getReference())) ||
                                            (StringUtils.isEmpty(navReference) && !entry.getTarget().hasReference())
                            );

            // The loop does not stop at a match, so when several entries match, the last one
            // within the cap is selected.
            if (explicitlySelected || matchesByReference) {
                toSelectId = itemId;
            }

            navItemCount++;
        }

        // Ids start at 5000, so any match makes toSelectId positive and 0 reliably means no match.
        if (toSelectId > 0) {
            if (navigation instanceof NavigationBarView) {
                ((NavigationBarView) navigation).setSelectedItemId(toSelectId);
            }
            selectedItemId = toSelectId;
        } else {
            // With no match, every bottom-bar item is unchecked so no tab appears active.
            if (navigation instanceof NavigationBarView)
                uncheckAllItems((NavigationBarView) navigation);
            selectedItemId = 0;
        }
    }

    /**
     * Reads the fragment id from arguments. Subclasses call it; missing arguments leave fragmentId
     * unchanged.
     */
    protected void readFragmentArgs() {
        Bundle args = getArguments();
        if (args != null) {
            fragmentId = args.getInt("fragment-id", 0);
        }
    }

    /**
     * Spacer reset currently amounts to removing the spacer; ensureSpacer recreates it on the next
     * showSpacer.
     */
    protected void resetSpacer() {
        removeSpacer();
    }

    public int getExtraOffset() {
        return 0;
    }

    /**
     * Callback for navigation selections. For bottom bars its return value becomes the result of
     * onNavigationItemSelected.
     */
    public interface NavItemListener {
        boolean onMenuItemSelected(MenuItem item);
    }

    protected int getFragmentId() {
        return fragmentId;
    }

    public int getPageId() {
        return getFragmentId();
    }

    /**
     * The log tag joins the class's simple name and the fragment id, for example
     * "LibraryFragment-3".
     */
    protected void logDebug(String message) {
        Log.d(getClass().getSimpleName() + "-" + getFragmentId(), message);
    }

    /**
     * Resolves a file name to its location under the "audio" asset folder for the ASSETS provider
     * branch.
     */
    private String getAudioPath(@NonNull String filename) {
        return FileUtil.getAssetPath(getContext(), filename, "audio");
    }

    /**
     * Persists the "audio-download-needed" flag in session settings; resolveAudioSource clears it
     * at the start of each resolution.
     */
    protected void setAudioDownloadNeeded(boolean needed) {
        getSettingsStore().putBoolean("audio-download-needed", needed);
    }

    /**
     * Defaults to false when the flag has never been stored.
     */
    protected boolean isAudioDownloadNeeded() {
        return getSettingsStore().getBoolean("audio-download-needed", false);
    }

    /**
     * False when the fragment is detached, because there is no host activity to ask.
     */
    protected boolean isPlayerBusy() {
        BaseActivity playerActivity = getHostActivity();
        return playerActivity != null && playerActivity.isBusy();
    }

    /**
     * Returns -1 when no search id has been stored yet.
     */
    private int loadFileToFindId() {
        return getSettingsStore().getInt("file-to-find", -1);
    }

    /**
     * A null request leaves the previously stored id in place.
     */
    protected void saveFileToFind(FileRequest fileRequest) {
        if (fileRequest != null) {
            getSettingsStore().putInt("file-to-find", fileRequest.getId());
        }
    }

    /**
     * Decodes percent escapes as UTF-8, and URLDecoder also turns '+' into a space, so "a%20b+c"
     * becomes "a b c". UTF-8 support is required on every Java platform; if decoding threw anyway,
     * the input would be returned unchanged.
     */
    protected String decodeUrl(@NonNull String path) {
        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
        }
        return path;
    }

    /**
     * Joins the asset base URL and the file name with exactly one slash, then encodes spaces only.
     * For example, base "files/audio" and "ch 1.mp3" give "files/audio/ch%201.mp3". Other
     * characters are left as they are.
     */
    protected String buildDownloadUrl(@NonNull Asset asset, @NonNull String filename) {
        String audioUrl = asset.getUrl();
        audioUrl = audioUrl + (audioUrl.endsWith("/") ? "" : "/") + filename;

        audioUrl = audioUrl.replaceAll(" ", "%20");
        return audioUrl;
    }

    /**
     * nextInt(89999) yields 0 to 89998, so the result always has five digits, from 10000 to 99998.
     */
    protected static int randomRequestCode() {
        return new Random().nextInt(89999) + 10000;
    }

    /**
     * Performs the same UTF-8 decoding as decodeUrl and returns the input unchanged if decoding
     * throws.
     */
    protected String decodeUrlSafely(@NonNull String path) {
        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
        }
        return path;
    }

    /**
     * Hook consulted for each navigation entry; this base version shows every entry.
     */
    protected boolean shouldShowItem(PlaylistSection section) {
        return true;
    }

    /**
     * Does nothing when the field is null or the fragment is detached.
     */
    protected void hideKeyboard(EditText editText) {
        if (editText != null) {
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Subclasses can return true to stop showKeyboard from raising the soft keyboard.
     */
    protected boolean isKeyboardBlocked() {
        return false;
    }

    /**
     * Requests the keyboard implicitly, so the system may decline if the user has not interacted
     * with the field.
     */
    protected void showKeyboard(EditText editText) {
        if (editText != null && (!isKeyboardBlocked())) {
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Runs on the UI thread. It uses a toast when no writing system is set or the writing system
     * supports toasts, and an alert dialog otherwise.
     */
    protected void showError(String message) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    WritingSystem writingSystem = getAppRoot().getSession().findFont();
                    if (writingSystem == null || writingSystem.isToastSupported()) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        showMessage(message);
                    }
                }
            });
        }
    }

    /**
     * Shows text as an alert through the host activity on the UI thread; it does nothing when
     * detached.
     */
    protected void showMessage(String text) {
        BaseActivity playerActivity = getHostActivity();
        if (playerActivity != null) {
            playerActivity.runOnUiThread(() -> playerActivity.showAlert(text));
        }
    }

    protected void showNotification(String title, String description) {
        BaseActivity playerActivity = getHostActivity();
        if (playerActivity != null) {
            playerActivity.runOnUiThread(() -> playerActivity.showNotification(title, description));
        }
    }

    /**
     * Dismisses the host's message dialog. FindFileTask calls it to close the search dialog once a
     * result arrives.
     */
    protected void refreshUi() {
        BaseActivity playerActivity = getHostActivity();
        if (playerActivity != null) {
            playerActivity.runOnUiThread(() -> playerActivity.dismissMessageDialog());
        }
    }

    /**
     * Passes the request to the host activity's showProgress on the UI thread.
     */
    protected void showFindDialog(ProgressDialogSpec request) {
        BaseActivity playerActivity = getHostActivity();
        if (playerActivity != null) {
            playerActivity.runOnUiThread(() -> playerActivity.showProgress(request));
        }
    }

    /**
     * Passes the request to the host activity's showMessage on the UI thread.
     */
    protected void showProgressDialog(ProgressDialogSpec request) {
        BaseActivity playerActivity = getHostActivity();
        if (playerActivity != null) {
            playerActivity.runOnUiThread(() -> playerActivity.showMessage(request));
        }
    }

    /**
     * Forwards a percentage to the host's progress display on the UI thread.
     */
    protected void updateProgress(int percent) {
        BaseActivity playerActivity = getHostActivity();
        if (playerActivity != null) {
            playerActivity.runOnUiThread(() -> playerActivity.updateProgress(percent));
        }
    }

    /**
     * Anchors the snackbar to the activity's content root; it does nothing when detached.
     */
    protected void showSnackbar(String text, int length) {
        Activity activity = getActivity();
        if (activity != null) {
            View contentView = activity.findViewById(android.R.id.content);
            Snackbar snackbar = Snackbar.make(contentView, text, length);
            snackbar.show();
        }
    }

    /**
     * Attachment is judged by whether the fragment currently has a context.
     */
    protected boolean isAttached() {
        return getContext() != null;
    }

    protected int dpToPx(int dp) {
        return BitmapUtil.dpToPx(getActivity(), dp);
    }

    protected int getScreenWidth() {
        return BitmapUtil.getScreenWidth(getActivity());
    }

    protected int getScreenHeight() {
        return BitmapUtil.getScreenHeight(getActivity());
    }

    /**
     * Uses the resource configuration, whereas isWideScreen compares pixel dimensions of the
     * screen.
     */
    protected boolean isLandscape() {
        int orientation = getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    protected boolean isWideScreen() {
        return getScreenWidth() > getScreenHeight();
    }

    /**
     * Background search for an audio or video file through the resolver returned by getSource. On
     * success it calls onFound. On failure or cancel it calls one of onDownloadMissing,
     * onDownloadNeeded or onNotFound, depending on the asset kind. Progress is reported only when
     * downloads are not allowed for the asset.
     */
    abstract public class FindFileTask extends AsyncTask<String, Integer, String> {
        /**
         * Guards deliverResult so the failure callback fires at most once, even if both the cancel
         * path and the result path reach it.
         */
        private boolean completed = false;
        private final FileRequest fileRequest;
        private final FileCallback callback;
        /**
         * Set once progress has been published, so handleResult knows a dialog may need closing.
         */
        private boolean progressShown = false;
        /**
         * Created in onPreExecute only when downloading is not allowed; otherwise it stays null
         * and the resolver receives no listener.
         */
        private ProgressListener progressListener = null;

        /**
         * Storing this request's id marks it as the newest search; results of any older task are
         * then ignored in handleResult.
         */
        public FindFileTask(@NonNull FileRequest fileRequest, @NonNull FileCallback callback) {
            this.fileRequest = fileRequest;
            this.callback = callback;

            saveFileToFind(fileRequest);
        }

        /**
         * For DOWNLOAD and FCBH assets, it calls onDownloadMissing when downloading is allowed and
         * onDownloadNeeded when it is not. For other kinds it calls onNotFound only if the task
         * was not cancelled.
         */
        private void deliverResult() {
            if (completed) return;

            AssetKind provider = fileRequest.getAsset().getKind();
            if (provider == AssetKind.DOWNLOAD || provider == AssetKind.FCBH) {
                if (getAppRoot().isDownloadAllowed(fileRequest.getAsset(), fileRequest.getMediaType())) {
                    callback.onDownloadMissing(fileRequest);
                } else {
                    callback.onDownloadNeeded(fileRequest);
                }
            } else {
                if (!isCancelled()) callback.onNotFound(fileRequest);
            }
            completed = true;
        }

        /**
         * Supplies the resolver used for both audio and video lookups. A null source makes the
         * lookup return null, which is then reported as not found.
         */
        protected abstract FileResolver getSource();

        /**
         * The VIDEO media type gets the video label; every other type uses the audio label.
         */
        private String getSearchLabel() {
            switch (fileRequest.getMediaType()) {
                case VIDEO:
                    return localize("Video_Looking_For_File");
                default:
                    return localize("Audio_Looking_For_File");
            }
        }

        /**
         * Builds an indeterminate dialog with only a Cancel action. Cancel interrupts the task,
         * which leads to onCancelled and deliverResult.
         */
        private void showFindProgress() {
            ProgressDialogSpec request = new ProgressDialogSpec("", getSearchLabel());
            request.setStyle(ProgressStyle.INDETERMINATE);
            request.setActions(EnumSet.of(DialogAction.CANCEL));
            request.setListener(new DialogListener() {
                @Override
                public void onValueChanged(ProgressDialog dialog, int progress, boolean indeterminate) {
                    DialogListenerDefaults.onValueChanged(this, dialog, progress, indeterminate);
                }

                @Override
                public void onAction(ProgressDialog dialog, DialogAction action) {
                    FindFileTask.this.cancel(true);
                }
            });
            showFindDialog(request);
        }

        /**
         * The arguments are not used; the request alone decides what to look up. For audio, a
         * non-empty path is stored on the AudioFile and marks it downloaded. Media types other
         * than AUDIO and VIDEO return null.
         */
        protected String resolveFile(String... args) {
            String filePath = null;
            switch (fileRequest.getMediaType()) {
                case AUDIO:
                    AudioFile fileToPlay = fileRequest.getAudioFile();
                    filePath = resolveAudioPath(fileRequest, progressListener);
                    if (StringUtils.isNotEmpty(filePath)) {
                        fileToPlay.setLocalPath(filePath);
                        fileToPlay.setDownloaded(true);
                    }
                    break;
                case VIDEO:
                    filePath = resolveVideoPath(fileRequest, progressListener);
                    break;
            }
            return filePath;
        }

        protected String resolveAudioPath(@NonNull FileRequest request, ProgressListener callback) {
            FileResolver source = getSource();
            return source != null ? source.findAudioFile(request, callback) : null;
        }

        @Override
        protected String doInBackground(String... filePaths) {
            return resolveFile(filePaths);
        }

        protected String resolveVideoPath(@NonNull FileRequest request, ProgressListener callback) {
            FileResolver source = getSource();
            return source != null ? source.findVideoFile(request, callback) : null;
        }

        /**
         * Closes any progress dialog first, then drops the result if a newer search has stored a
         * different id. A non-empty path reports success; anything else goes to deliverResult.
         */
        protected void handleResult(String result) {
            if (progressShown) refreshUi();

            int activeRequestId = loadFileToFindId();
            if (fileRequest.getId() != activeRequestId) {
                Log.d("AB-Audio", "Find file #" + fileRequest.getId() + ": Result ignored since we have launched a more recent search");
                return;
            }

            if (StringUtils.isNotEmpty(result)) {
                callback.onFound(fileRequest);
                return;
            }

            deliverResult();
        }

        /**
         * Each progress update builds and shows a fresh indeterminate dialog request; the progress
         * values themselves are not read.
         */
        protected void handleProgress(Integer... progress) {
            progressShown = true;
            showFindProgress();
        }

        /**
         * A cancelled task reports through deliverResult. There, non-download assets skip
         * onNotFound because isCancelled is true.
         */
        protected void handleCancel(String result) {
            deliverResult();
        }

        @Override
        protected void onCancelled(String result) {
            handleCancel(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            handleProgress(progress);
        }

        /**
         * When downloading is not allowed, a listener is created so the resolver can publish
         * progress. That progress triggers the search dialog while the lookup runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Asset asset = fileRequest.getAsset();
            if (!getAppRoot().isDownloadAllowed(asset, fileRequest.getMediaType())) {
                progressListener = new ProgressListener() {
                    @Override
                    public void onProgress() {
                        publishProgress(0);
                    }
                };
            }
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }
    }

    /**
     * Looks up a translation keyed by the English text.
     */
    protected String localize(@NonNull String english) {
        return LocalizedStrings.INSTANCE.get(english);
    }

    protected String formatLocalized(@NonNull String english, Object... args) {
        return LocalizedStrings.INSTANCE.format(english, args);
    }

    /**
     * Delegates to the shared FontManager, using the fragment's current context.
     */
    protected Typeface loadTypeface(@NonNull AppContext appState, String font) {
        return getTextStyler().loadTypefaceByName(appState, font, getContext());
    }

    public void applyTextStyleWithContext(@NonNull AppContext appState, TextView textField, String styleName, Context context) {
        getTextStyler().applyFontByName(appState, textField, styleName, context);
    }

    /**
     * After applying the typeface, it colors the text from the style's "color" property (gray by
     * default). It then paints a rounded background from "background-color" (white by default),
     * with a 5px corner radius and a 1px stroke in the same color, so the border does not show.
     */
    protected void applyTextStyle(@NonNull AppContext appState, @NonNull TextView textField, String styleName, Typeface fallbackTypeface) {
        getTextStyler().applyTypefaceByName(appState, textField, styleName, fallbackTypeface);
        textField.setTextColor(BitmapUtil.parseColor(appState.getSession().getStyleProperty(styleName, "color"), Color.GRAY));

        int bgColor = BitmapUtil.parseColor(appState.getSession().getStyleProperty(styleName, "background-color"), Color.WHITE);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bgColor);
        shape.setCornerRadius(5f);
        shape.setStroke(1, bgColor);

        textField.setBackground(shape);
    }

    protected FontManager getTextStyler() {
        return FontManager.INSTANCE;
    }

    /**
     * Null when the fragment is detached, because the app context is reached through the activity.
     */
    @Nullable
    protected AppSession getAppSession() {
        AppContext appState = getAppRoot();
        return appState != null ? appState.getSession() : null;
    }

    /**
     * Reads the settings through the host application returned by getHostApp.
     */
    @Nullable
    protected PlaybackSettings getPlaybackSettings() {
        AppHost hostApp = getHostApp();
        return hostApp.getPlaybackSettings();
    }

    /**
     * The application context is cast to AppHost; null is returned while the fragment has no
     * activity.
     */
    @Nullable
    protected AppHost getHostApp() {
        Context hostActivity = getActivity();
        if (hostActivity != null) {
            return (AppHost) hostActivity.getApplicationContext();
        }
        return null;
    }

    @Nullable
    protected PlayerConfig getPlayerConfig() {
        AppHost appHost = getHostApp();
        if (appHost != null) {
            return appHost.getPlayerConfig();
        }
        return null;
    }

    /**
     * Null when detached; many helpers below call methods on it directly and so expect the
     * fragment to be attached.
     */
    protected AppContext getAppRoot() {
        AppHost hostApp = getHostApp();
        if (hostApp != null) {
            return hostApp.getAppContext();
        }
        return null;
    }

    @Nullable
    protected SharedPreferences getSharedPrefs() {
        AppHost appHost = getHostApp();
        if (appHost != null) {
            return appHost.getPreferences();
        }
        return null;
    }

    /**
     * Casts the activity to BaseActivity; null while detached.
     */
    protected BaseActivity getHostActivity() {
        return (BaseActivity) getActivity();
    }

    @Nullable
    protected AssetManager getAssetManager() {
        Context context = getActivity();
        if (context != null) {
            return context.getAssets();
        }
        return null;
    }

    /**
     * Null when there is no session, for example while detached.
     */
    @Nullable
    protected SettingsStore getSettingsStore() {
        AppSession appState = getAppSession();
        return appState != null ? appState.getSettings() : null;
    }

    /**
     * With a file, it delegates to resolveAudioSource. If the result is still NONE and the player
     * is not prepared, it shows an error and returns the player's error result. A null file with
     * an already prepared player returns NONE.
     */
    protected PlaybackResult prepareAudio(@Nullable AudioFile audioFile, @NonNull AudioPlayer audioPlayer) {
        PlaybackResult result = PlaybackResult.NONE;

        if (audioFile != null) {
            result = resolveAudioSource(audioFile, audioPlayer);
        }
        if (result == PlaybackResult.NONE && !audioPlayer.isPrepared()) {
            showError("Failed to prepare audio file");
            result = audioPlayer.getErrorResult();
        }

        return result;
    }

    /**
     * Chooses how to open the file from the kind of its asset. ASSETS opens a bundled asset.
     * FOLDER, DOWNLOAD and FCBH open a local path when the file is downloaded, and otherwise
     * stream it when audio is available. NONE means no error was recorded; metadata is applied
     * only after a successful open.
     */
    protected PlaybackResult resolveAudioSource(@NonNull AudioFile audioFile, @NonNull AudioPlayer audioPlayer) {
        PlaybackResult result = PlaybackResult.NONE;
        boolean loaded = false;

        Asset asset = getMediaSource(audioFile);
        // Alternate recordings use their own file name for both the asset path and the download
        // URL.
        String fileName = audioFile.isAlternate() ? audioFile.getAlternateFileName() : audioFile.getFileName();
        setAudioDownloadNeeded(false);

        // A file with no matching asset is treated as a bundled asset.
        AssetKind providerType = asset != null ? asset.getKind() : AssetKind.ASSETS;
        switch (providerType) {
            case ASSETS:
                String path = getAudioPath(fileName);
                loaded = audioPlayer.openAsset(getAssetManager(), path);
                if (!loaded) {
                    showError("Failed to open audio file: " + audioPlayer.getErrorDetails());
                    result = audioPlayer.getErrorResult();
                }
                break;
            case FOLDER:
            case DOWNLOAD:
            case FCBH:
                if (audioFile.isDownloaded()) {
                    String fullSourcePath = audioFile.getLocalPath();
                    // A downloaded file with an empty local path opens nothing and leaves the
                    // result as NONE.
                    if (StringUtils.isNotEmpty(fullSourcePath)) {
                        loaded = audioPlayer.openFile(getContext(), fullSourcePath);
                        if (!loaded) {
                            showError("Failed to prepare audio file");
                            result = audioPlayer.getErrorResult();
                        }
                    }
                } else {
                    if (getAppRoot().isAudioAvailable(asset)) {
                        Log.i("AB-Audio", "Preparing audio file for streaming: " + StringUtils.getBaseName(fileName));

                        // Only DOWNLOAD assets get a URL built here, and only when none is stored
                        // yet. FCBH and FOLDER assets rely on a stream URL already set on the
                        // file.
                        if (!audioFile.hasStreamUrl() && asset.getKind() == AssetKind.DOWNLOAD) {
                            String streamUrl = buildDownloadUrl(asset, fileName);
                            audioFile.setStreamUrl(streamUrl);
                        }
                        String streamUrl = audioFile.getStreamUrl();
                        Log.d("AB-Audio", "Stream URL: " + streamUrl);
                        loaded = audioPlayer.openStream(streamUrl);
                        if (!loaded) result = audioPlayer.getErrorResult();
                    } else {
                        // Not downloaded and not available for streaming is reported as
                        // FILE_NOT_FOUND without touching the player.
                        result = PlaybackResult.FILE_NOT_FOUND;
                    }
                }
                break;
        }
        if (loaded) {
            audioPlayer.setMetadata(audioFile.getMetadata());
        }
        return result;
    }

    protected Asset getMediaSource(@NonNull AudioFile audioFile) {
        return getAppRoot().findRecord(audioFile);
    }

    /**
     * Falls back to 0, which as an ARGB value is fully transparent.
     */
    protected int getColor(String sectionName, String elementClass) {
        return getColorOr(sectionName, elementClass, 0);
    }

    /**
     * Reads the named style property from the session and parses it, using defaultColor when
     * parsing fails.
     */
    protected int getColorOr(String sectionName, String elementClass, int defaultColor) {
        return BitmapUtil.parseColor(getAppRoot().getSession().getStyleProperty(sectionName, elementClass), defaultColor);
    }

    /**
     * Hook for applyWindowInsets; the base version keeps the view's current bottom padding.
     */
    protected int getBottomPadding(View targetView, WindowInsetsCompat insets) {
        return targetView.getPaddingBottom();
    }

    /**
     * An empty reference selects the section's entry that has no reference.
     */
    protected void showNavigationDefault(@Nullable PlaylistSection section) {
        showNavigationFor(section, "");
    }

    public void onNavReady() {
    }

    /**
     * Builds a fresh navigation view in the current container, fills it, and listens for
     * selections. It then marks the bar visible, colors it, and refreshes insets. It does nothing
     * when bottom navigation is off, entries are disabled, or the container or activity is
     * missing.
     */
    protected void showNavigationFor(@Nullable PlaylistSection section, @Nullable String reference) {
        boolean canNavigate = getAppSession().hasBottomNavigation() && getAppSession().getNavigationEntries().isEnabled();
        if (!canNavigate) return;

        ViewGroup container = getNavContainer();
        FragmentActivity activity = getActivity();
        if (container == null || activity == null) return;

        View navigation = createNavView(activity);
        container.addView(navigation);
        populateNavMenu(navigation, section, reference, 0);
        attachItemListener(navigation);

        navView = navigation;
        navVisible = true;

        applyNavColors();
        requestInsets();
        // In landscape with a side layout, the spacer is hidden unless other views in the fallback
        // container are visible; otherwise the spacer is shown.
        if (isLandscapeWithNav()) {
            hideSpacerIfEmpty();
        } else {
            showSpacer();
        }
    }

    /**
     * Replaces the existing navigation view with one suited to the current orientation. It keeps
     * the selected id and the intended visibility, then reapplies colors, insets and spacer state.
     * It does nothing until showNavigationFor has created a view.
     */
    protected void rebuildNavView() {
        FragmentActivity activity = getActivity();
        ViewGroup container = getNavContainer();
        if (navView == null || activity == null || container == null) return;

        // The old view is removed only when its parent is a LinearLayout, which covers both side
        // layouts and fallback containers.
        ViewParent parent = navView.getParent();
        if (parent instanceof LinearLayout) {
            ((LinearLayout) parent).removeView(navView);
        }

        View newNavView = createNavView(activity);
        container.addView(newNavView);
        // Passing selectedItemId makes it the explicit selection, so section and reference
        // matching are skipped.
        populateNavMenu(newNavView, null, "", selectedItemId);
        attachItemListener(newNavView);
        newNavView.setVisibility(navVisible ? View.VISIBLE : View.GONE);

        navView = newNavView;
        applyNavColors();
        requestInsets();
        if (navVisible) {
            if (isLandscapeWithNav()) {
                hideSpacerIfEmpty();
            } else {
                showSpacer();
            }
        }
    }

    /**
     * Only bottom bars need the listener; side buttons get their own click handlers in
     * addNavButton.
     */
    private void attachItemListener(View navigation) {
        if (navigation instanceof NavigationBarView) {
            ((NavigationBarView) navigation).setOnItemSelectedListener(this);
        }
    }

    /**
     * Creates a 56dp square button with 12dp padding on each side, leaving a 32dp area for the
     * 24dp icon, which is centered without scaling. The label serves as the content description,
     * since side buttons show no text.
     */
    private void addNavButton(LinearLayout container, int itemId, String label, @Nullable Drawable icon) {
        ImageButton btn = new ImageButton(getActivity());
        int size = dpToPx(56);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        btn.setLayoutParams(lp);

        btn.setImageDrawable(icon);
        btn.setContentDescription(label);

        btn.setScaleType(ImageView.ScaleType.CENTER);
        btn.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        btn.setBackgroundColor(Color.TRANSPARENT);

        // The tag carries the MenuItem that the click handler passes to navItemListener, and that
        // tintNavButtons reads to find the selected button.
        btn.setTag(new NavMenuItem(itemId, label, icon));

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag instanceof NavMenuItem) {
                    NavMenuItem clicked = (NavMenuItem) tag;

                    // The selection is recorded and the buttons are retinted before the listener
                    // runs, so the highlight follows the tap even if the listener ignores it.
                    selectedItemId = clicked.getItemId();
                    applyNavColors();

                    if (navItemListener != null) {
                        navItemListener.onMenuItemSelected(clicked);
                    }
                }
            }
        });
        container.addView(btn);
    }

    /**
     * Colors the bar and the system navigation bar from "ui.bottom-navigation.bar". It then builds
     * icon and text color lists from the item style properties, defaulting to dark gray for normal
     * and black for selected. Side buttons are tinted one by one instead.
     */
    protected void applyNavColors() {
        if (navView == null) return;
        int bgColor = getColor("ui.bottom-navigation.bar", "background-color");
        navView.setBackgroundColor(bgColor);
        BaseActivity activity = getHostActivity();
        if (activity != null) {
            activity.applyNavigationBarColor(bgColor);
        }
        // The selected state is listed first because a ColorStateList uses the first matching
        // state; the empty set matches everything else.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };

        int colorIconNormal = BitmapUtil.parseColor(getAppSession().getStyleProperty("ui.bottom-navigation.item.icon", "color"), Color.DKGRAY);
        int colorIconSelected = BitmapUtil.parseColor(getAppSession().getStyleProperty("ui.bottom-navigation.item.icon.selected", "color"), Color.BLACK);
        ColorStateList iconColors = new ColorStateList(states, new int[]{colorIconSelected, colorIconNormal});

        if (navView instanceof NavigationBarView) {
            ((NavigationBarView) navView).setItemIconTintList(iconColors);
        } else if (navView instanceof LinearLayout) {
            tintNavButtons((LinearLayout) navView, colorIconNormal, colorIconSelected);
        }

        int colorTextNormal = BitmapUtil.parseColor(getAppSession().getStyleProperty("ui.bottom-navigation.item.text", "color"), Color.DKGRAY);
        int colorTextSelected = BitmapUtil.parseColor(getAppSession().getStyleProperty("ui.bottom-navigation.item.text.selected", "color"), Color.BLACK);
        ColorStateList textColors = new ColorStateList(states, new int[]{colorTextSelected, colorTextNormal});

        if (navView instanceof NavigationBarView) {
            ((NavigationBarView) navView).setItemTextColor(textColors);
        }
        // The spacer shadow is refreshed alongside the bar colors so both follow the same theme.
        updateSpacerColor();
    }

    /**
     * Applies the selected tint and selected state to the button whose tagged id equals
     * selectedItemId, and the normal tint to every other button.
     */
    private void tintNavButtons(LinearLayout container, int normalColor, int selectedColor) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ImageButton) {
                Object tag = child.getTag();
                boolean isSelected = (tag instanceof NavMenuItem)
                        && ((NavMenuItem) tag).getItemId() == selectedItemId;
                int tint = isSelected ? selectedColor : normalColor;
                ((ImageButton) child).setColorFilter(tint);
                child.setSelected(isSelected);
            }
        }
    }

    /**
     * Looks for the side navigation layout inside the subclass's bottom-bar parent; null when
     * there is no parent or no such child.
     */
    @Nullable
    protected LinearLayout findNavLayout() {
        View bottomBarParent = getBottomBarParent();
        if (bottomBarParent != null) {
            return bottomBarParent.findViewById(NavIds.sideNavigation);
        }
        return null;
    }

    protected boolean isLandscapeWithNav() {
        return isLandscape() && findNavLayout() != null;
    }

    /**
     * The side layout is used only in landscape when it exists; otherwise the subclass's fallback
     * container is used, which may be null.
     */
    @Nullable
    protected LinearLayout getNavContainer() {
        return isLandscapeWithNav()
                ? findNavLayout()
                : getFallbackContainer();
    }

    /**
     * Hook for subclasses; null here means there is no side layout and no inset refresh from
     * requestInsets.
     */
    @Nullable
    protected LinearLayout getBottomBarParent() {
        return null;
    }

    /**
     * Hook for subclasses. The spacer helpers use this container without a null check, so
     * subclasses that show the spacer must return a container.
     */
    @Nullable
    protected LinearLayout getFallbackContainer() {
        return null;
    }

    /**
     * Rebuilding moves the bar between its bottom and side forms when the orientation changes,
     * then requests insets again.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        rebuildNavView();

        requestInsets();
    }

    /**
     * Exclusive checking for group 0 is turned off while every item is unchecked, then turned back
     * on, so the bar can show no selected item.
     */
    private static void uncheckAllItems(@NonNull NavigationBarView navigationBar) {
        MenuItem item;
        Menu menu = navigationBar.getMenu();
        menu.setGroupCheckable(0, true, false);
        for (int i = 0; i < navigationBar.getMenu().size(); i++) {
            item = navigationBar.getMenu().getItem(i);
            item.setChecked(false);
        }
        menu.setGroupCheckable(0, true, true);
    }

    /**
     * Detaches the spacer from the fallback container and forgets it.
     */
    protected void removeSpacer() {
        if (spacerView != null) {
            getFallbackContainer().removeView(spacerView);
            spacerView = null;
        }
    }

    protected void updateSpacerColor() {
        applyShadowColor(spacerView);
    }

    protected void showSpacer() {
        ensureSpacer();
        if (spacerView != null) {
            spacerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The spacer is hidden only when no other child of the fallback container is visible.
     */
    protected void hideSpacerIfEmpty() {
        if (spacerView != null && !hasVisibleChildBesidesSpacer()) {
            spacerView.setVisibility(View.GONE);
        }
    }

    /**
     * Scans the fallback container, skipping the spacer itself, and stops at the first visible
     * child.
     */
    protected boolean hasVisibleChildBesidesSpacer() {
        ViewGroup layout = getFallbackContainer();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child == spacerView) continue;
            if (child.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the spacer once as a full-width, 4dp-high view at the top of the fallback container
     * and shades it immediately. Later calls reuse it.
     */
    protected void ensureSpacer() {
        if (spacerView == null) {
            View view = new View(getActivity());
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(4));
            params.setMargins(0, 0, 0, 0);
            view.setLayoutParams(params);
            view.setPadding(0, 0, 0, 0);

            getFallbackContainer().addView(view, 0);
            spacerView = view;

            applyShadowColor(spacerView);
        }
    }

    /**
     * The shadow color is derived from the "ui.background" background color and the
     * "ToolbarShadowColor" definition for the current theme.
     */
    protected void applyShadowColor(@Nullable View targetView) {
        if (targetView != null) {
            BitmapUtil.applyShadow(targetView, BitmapUtil.getShadowColor(getAppSession().getStyleProperty("ui.background", "background-color"), getAppSession().getColorDefinitions().getColor("ToolbarShadowColor",
                    getAppSession().getColorTheme())));
        }
    }

    protected void hideSpacer() {
        if (spacerView != null) {
            spacerView.setVisibility(View.GONE);
        }
    }

    protected boolean hasNavView() {
        return navView != null;
    }

    protected boolean isNavVisible() {
        return navVisible;
    }

    /**
     * Marks the bar visible at once, then on the UI thread shows it, updates the spacer for the
     * current orientation, and requests insets. Exceptions are swallowed.
     */
    protected void showNavView() {
        final Activity activity = getActivity();
        if (!hasNavView() || activity == null) return;

        try {
            navVisible = true;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navView.setVisibility(View.VISIBLE);
                    if (isLandscapeWithNav()) {
                        hideSpacerIfEmpty();
                    } else {
                        showSpacer();
                    }
                    requestInsets();
                }
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Clears the intended visibility first, so a later rebuild keeps the bar hidden even if no
     * view exists now. It then hides the view and possibly the spacer on the UI thread.
     */
    protected void hideNavView() {
        final Activity activity = getActivity();
        navVisible = false;
        if (!hasNavView() || activity == null) return;

        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navView.setVisibility(View.GONE);
                    hideSpacerIfEmpty();

                    requestInsets();
                }
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Asks the bottom-bar parent to re-dispatch window insets after the bar's size or visibility
     * changes.
     */
    protected void requestInsets() {
        LinearLayout parent = getBottomBarParent();
        if (parent != null) ViewCompat.requestApplyInsets(parent);
    }

    /**
     * Asks the host activity to refresh its insets; the fragment must be attached.
     */
    protected void refreshPlayer() {
        getHostActivity().requestInsetsRefresh();
    }

    /**
     * Sensor portrait lets the screen turn to either portrait direction while staying portrait.
     */
    protected void lockPortrait() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            Log.i("Orientation", "Screen orientation locked to Portrait");
        }
    }

    protected void lockLandscape() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            Log.i("Orientation", "Screen orientation locked to Landscape");
        }
    }

    /**
     * Hands orientation back to the system's default choice.
     */
    protected void unlockOrientation() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            Log.i("Orientation", "Screen orientation unlocked");
        }
    }

    /**
     * In landscape with a side layout, it builds a vertical LinearLayout that fills the height.
     * Otherwise it builds a full-width BottomNavigationView that always shows labels and uses one
     * text appearance for active and inactive items. Both animate layout changes.
     */
    private View createNavView(Activity activity) {
        View navigation;

        if (isLandscapeWithNav()) {
            LinearLayout navbar = new LinearLayout(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            navbar.setLayoutParams(lp);
            navbar.setOrientation(LinearLayout.VERTICAL);
            navbar.setLayoutTransition(new LayoutTransition());
            navigation = navbar;
        } else {
            BottomNavigationView bottom = new BottomNavigationView(activity);
            bottom.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            bottom.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
            bottom.setItemTextAppearanceInactive(ThemeRes.navigationItemText);
            bottom.setItemTextAppearanceActive(ThemeRes.navigationItemText);
            bottom.setLayoutTransition(new LayoutTransition());
            navigation = bottom;
        }
        return navigation;
    }

    /**
     * The id is recorded before delegating, so a rebuild preserves it even if the listener rejects
     * the selection. Returning false tells the bar not to mark the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        selectedItemId = item.getItemId();
        if (navItemListener != null) {
            return navItemListener.onMenuItemSelected(item);
        }
        return false;
    }

    protected Catalog getCatalog() {
        AppSession appState = getAppSession();
        return appState != null ? appState.getCatalog() : null;
    }

    protected boolean isFeatureEnabled(@NonNull String name) {
        AppContext appState = getAppRoot();
        return appState != null && appState.getSession().isFeatureEnabled(name);
    }

    /**
     * Pads the list's bottom by the navigation-bar inset. With clip-to-padding off, rows scroll
     * behind that area instead of being cut off.
     */
    protected void applyListInsets(@NonNull ListView list) {
        list.setClipToPadding(false);

        ViewCompat.setOnApplyWindowInsetsListener(list, (v, insets2) -> {
            Insets navBars = insets2.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), navBars.bottom);
            return insets2;
        });

        ViewCompat.requestApplyInsets(list);
    }

    /**
     * Applies the same bottom navigation-bar padding as applyListInsets, but to a RecyclerView.
     */
    protected void applyRecyclerInsets(@NonNull RecyclerView recyclerView) {
        recyclerView.setClipToPadding(false);

        ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, insets2) -> {
            Insets navBars = insets2.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), navBars.bottom);
            return insets2;
        });

        ViewCompat.requestApplyInsets(recyclerView);
    }

    /**
     * On each insets pass, it sets horizontal padding from system bars and display cutouts and
     * bottom padding from getBottomPadding. It keeps the top padding and records the values in the
     * host's shared system-bar insets.
     */
    protected void applyWindowInsets(@NonNull View targetView) {
        ViewCompat.setOnApplyWindowInsetsListener(targetView, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets barsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                DisplayCutoutCompat cutout = insets.getDisplayCutout();
                int leftCutout = cutout != null ? cutout.getSafeInsetLeft() : 0;
                int rightCutout = cutout != null ? cutout.getSafeInsetRight() : 0;

                // Each side takes the larger of the two values; for example, a 0px bar inset and
                // an 80px cutout inset on the left give 80px of left padding.
                int left = Math.max(barsInsets.left, leftCutout);
                int right = Math.max(barsInsets.right, rightCutout);
                int bottom = getBottomPadding(v, insets);

                v.setPadding(left, v.getPaddingTop(), right, bottom);

                // The stored bottom value is the raw system-bar inset, not the padding chosen by
                // getBottomPadding.
                getHostApp().getSystemBarInsets().update(left, right, barsInsets.bottom);
                return insets;
            }
        });
    }

    protected Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Delegates to the host application, passing the current activity and the caller's id.
     */
    protected ControllerHandle createControllerHandle(int id) {
        return getHostApp().createControllerHandle(getActivity(), id);
    }
}
