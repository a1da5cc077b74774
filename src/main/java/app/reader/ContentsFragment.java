/*
 * A fragment that renders the cached verse list for one screen id as a page in a content web view.
 * It turns taps on links inside that page into navigation, audio playback, section opening or
 * sharing, and it keeps each screen's scroll position through the host activity. onAttach takes
 * the host as a ContentsListener, and onCreateView reads the screen id and builds the web view.
 * The web view setup then calls refreshContents, which loads the list, renders the page and queues
 * the saved scroll for when the page finishes. Sharing goes through a lazily built ShareHelper,
 * whose book, publication and chapter are copied into the library before an image is written or a
 * MediaDownloader is started for video. onDestroyView saves the scroll position and releases the
 * view, and onDetach drops the listener.
 */
package app.reader;

import app.main.IdRes;
import app.main.LayoutIds;
import app.main.MainActivity;
import app.main.ShareIconIds;

import app.ui.DrawableId;
import app.ui.MediaController;

import app.verse.ContentLink;
import app.verse.ContentType;
import app.verse.ContentsPageRenderer;
import app.verse.FeedType;
import app.verse.LinkType;
import app.verse.VerseList;

import app.audiobook.ui.ProgressDialogSpec;

import app.publication.Bible;
import app.publication.Chapter;
import app.publication.ParseContext;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.VerseIndex;

import app.model2.PassageRange;

import app.menu.ShareMenu;

import app.share.ShareHelper;

import app.pages.ShareMenuHost;

import app.audio.AudioPlayer;

import app.common.ContentWebView;
import app.common.ContentWebViewListener;
import app.common.ShareDialog;

import app.util.BitmapUtil;
import app.util.FileUtil;

import app.util.FileUtils;
import app.util.StringUtils;

import app.loader.VerseLoader;

import app.cache.VerseEntry;

import app.tracking.VisitTracker;

import app.builder.AppContext;

import app.navigation.PlaylistSection;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

/**
 * The container, background colour and screen type hooks of BaseEditorFragment are supplied below.
 * Screen type 51 is the value pushed onto the screen history when moving between screens.
 */
public class ContentsFragment extends BaseEditorFragment {
    /**
     * The root layout inflated in onCreateView. Its background is repainted when the theme
     * changes.
     */
    private LinearLayout container;
    /**
     * Null before onCreateView and after onDestroyView, so every use checks it first or runs only
     * while the view exists.
     */
    private ContentWebView contentView;
    private ShareHelper shareHelper;
    /**
     * The host activity, set in onAttach and cleared in onDetach. Every call through it is guarded
     * against null.
     */
    private ContentsFragment.ContentsListener listener = null;
    /**
     * Replaced on each loadContents call. It is null when the cache holds no list for the current
     * screen id.
     */
    private VerseList verseList;
    /**
     * Used both as the cache key for the list and as the key for the saved scroll position.
     * openScreen changes it in place.
     */
    private String screenId;
    /**
     * A value of -1 means no scroll is waiting. It is filled from the saved position just before a
     * page load and consumed after the page finishes.
     */
    private int pendingScrollPosition = -1;

    /**
     * The scroll position is saved before leaving, so coming back restores the same place. The
     * isAdded check keeps a detached fragment from calling the activity.
     */
    private void openLink(ContentLink link) {
        saveScrollPosition();
        if (isAdded() && this.listener != null) {
            this.listener.onOpenLink(link);
        }
    }
    /**
     * Replaces the shown screen inside this same fragment. The old position must be saved while
     * screenId still holds the old id. The new id is then pushed onto history and its page is
     * loaded.
     */
    private void openScreen(String screenId) {
        this.saveScrollPosition();
        this.screenId = screenId;
        this.getNavigator().showScreen(51, this.screenId);
        this.refreshContents();
    }

    /** The contents screen moves between its own screens (see showScreen). */
    private ContentsFragment getNavigator() {
        return this;
    }

    /** Puts the screen in the activity's screen history (back and up return to the screen before); its bottom navigation stays. */
    private void showScreen(int screenType, String screenId) {
        ((MainActivity) this.getActivity()).getScreenHistory().push(screenType, screenId);
    }

    /**
     * Does nothing until the share helper is ready. The library's collection is switched only when
     * the helper's book differs from the current one. After that, a verse-of-the-day link keyed by
     * the helper's verse key is opened like any reference link.
     */
    private void openVerseOfTheDay() {
        ShareHelper sh = this.getShareHelper();
        if (sh != null && sh.isReady()) {
            Bible bk = sh.getBook();
            if (bk != this.getLibrary().getCurrentBook()) {
                this.getLibrary().setCurrentCollection(bk);
            }
            ContentLink cl = new ContentLink("verse-of-the-day");
            cl.setType(ContentType.VERSE_OF_THE_DAY);
            cl.setLinkType(LinkType.LINK_TO_REFERENCE);
            cl.setKey(sh.getVerseKey());
            this.openLink(cl);
        }
    }
    /**
     * The screen id travels in the arguments bundle under "screen-id", and onCreateView reads it
     * back from there. Because the system keeps fragment arguments, the id survives when the
     * fragment is recreated.
     */
    public static ContentsFragment newInstance(String screenId) {
        ContentsFragment fragment = new ContentsFragment();
        Bundle args = new Bundle();
        args.putString("screen-id", screenId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The item index comes from an "A-<n>" link. The title is resolved in the current language.
     * Each tap creates a new AudioPlayer that plays from the app's assets and reports its events
     * through a PlayerEventForwarder.
     */
    private void showItemDialog(int item) {
        ContentLink link = this.verseList.getItem(item, this.getCurrentLocale());
        if (link != null) {
            String title = link.getSource().resolveTitle(this.getCurrentLocale());
            AudioPlayer player = new AudioPlayer(this.getHostContext());
            player.play(this.getPlayerContainer(), title);
            player.setListener(new PlayerEventForwarder(player));
            player.start();
        }
    }

    /**
     * Only positions above 0 are applied, since 0 is already the top. The field is reset to -1
     * before posting, so the second caller among onPageFinished and onPageRendered finds nothing
     * to do. The same position is applied on the next frame and again after 250 ms. Both runnables
     * read the view through the fragment when they run, so they do nothing once onDestroyView has
     * cleared it.
     */
    private void scrollToPendingPosition() {
        int scrollPosition = this.pendingScrollPosition;
        if (scrollPosition > 0) {
            ContentWebView webView = this.contentView;
            if (webView != null) {
                this.pendingScrollPosition = -1;
                View view = (View) webView;
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ContentsFragment.getContentViewOf(ContentsFragment.this) != null) {
                            ContentsFragment.getContentViewOf(ContentsFragment.this).scrollToPosition(scrollPosition, false);
                        }
                    }
                });
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ContentsFragment.getContentViewOf(ContentsFragment.this) != null) {
                            ContentsFragment.getContentViewOf(ContentsFragment.this).scrollToPosition(scrollPosition, false);
                        }
                    }
                }, 250L);
            }
        }
    }

    /**
     * Needs a listener, a web view and a non-blank screen id. A negative scroll value is stored as
     * 0. It runs before every navigation away, on every scroll change and in onDestroyView.
     */
    private void saveScrollPosition() {
        if (this.listener != null && this.contentView != null && StringUtils.hasText(this.screenId)) {
            int pos = Math.max(0, this.contentView.getScrollYPosition());
            this.listener.onSaveScroll(this.screenId, pos);
        }
    }

    /**
     * Used on the MediaStore path. The helper's bitmap is written as JPEG at quality 90 and its
     * share Uri is returned. The result is null when the helper has no image.
     */
    private Uri buildImageUri(String imageFileName) {
        Bitmap bitmap = this.getShareHelper().getImage();
        String shareFileName = FileUtil.buildFileName(this.getFileManager().resolve(imageFileName), this.getLibrary().getLocale());
        if (bitmap != null) {
            return BitmapUtil.saveToShare(this.getContext(), bitmap, imageFileName, 90, shareFileName);
        }
        return null;
    }

    public static void hideDialog(AudioPlayer player, AudioPlayer ivDialog) {
        player.stop();
    }

    /**
     * Returns false when the helper has no bitmap. Otherwise it returns whether the JPEG, at
     * quality 90, was written to imagePath.
     */
    private boolean saveImage(String imagePath) {
        Bitmap bitmap = this.getShareHelper().getImage();
        return bitmap != null && BitmapUtil.saveToFile(bitmap, imagePath, 90);
    }

    /**
     * Static bridges like this one let the anonymous listeners in this class reach private members
     * through the fragment passed to them.
     */
    static ContentsFragment.ContentsListener getListener(ContentsFragment fragment) {
        return fragment.listener;
    }

    /**
     * The helper's getChapter gives a Publication and its getVerse gives a Chapter; these go to
     * setCurrentChapter and setCurrentPage. The method returns true only when the helper is ready.
     * The share paths depend on this before they read the reference.
     */
    private boolean syncShareState() {
        ShareHelper helper = this.getShareHelper();
        if (helper != null && helper.isReady()) {
            Bible b = helper.getBook();
            Publication p = helper.getChapter();
            Chapter ch = helper.getVerse();
            if (b != this.getLibrary().getCurrentBook()) {
                this.getLibrary().setCurrentCollection(b);
            }
            this.getLibrary().setCurrentChapter(p);
            this.getLibrary().setCurrentPage(ch);
            return true;
        }
        return false;
    }

    static ContentWebView getContentViewOf(ContentsFragment fragment) {
        return fragment.contentView;
    }

    static ShareHelper getShareHelperOf(ContentsFragment fragment) {
        return fragment.getShareHelper();
    }

    static void processUrl(ContentsFragment fragment, String url) {
        fragment.handleInternalLink(url);
    }

    /**
     * xPos and yPos are the tap position inside the web view, taken from an "S-x-y" link. They are
     * moved by the view's position in the window, shifted 180 dp left and 120 dp up, and clamped
     * at 0. For example, with the view at (0, 200), a tap at (100, 50) and a density of 2, the
     * menu lands at x = max(0, 100 - 360) = 0 and y = max(0, 250 - 240) = 10. When image/video
     * sharing is unavailable, the image is shared at once.
     */
    private void showShareMenu(int xPos, int yPos) {
        if (this.canShareImageVideo()) {
            ShareMenuHost activity = this.getShareActivityHost();
            if (activity == null) {
                return;
            }
            ShareMenu menu = new ShareMenu();
            menu.addItem(200, ShareIconIds.IMAGE, this.translate("Share_Image"));
            menu.addItem(201, DrawableId.VIDEO, this.translate("Share_Video"));
            int[] pos = new int[2];
            View webview = (View) this.contentView;
            if (webview != null) {
                webview.getLocationInWindow(pos);
            }
            int menuX = Math.max(0, pos[0] + xPos - this.dp(180));
            int menuY = Math.max(0, pos[1] + yPos - this.dp(120));
            activity.showMenuAtPosition(menu, menuX, menuY, true);
            return;
        }
        this.shareImage();
    }

    static void restoreScroll(ContentsFragment fragment) {
        fragment.scrollToPendingPosition();
    }

    static void saveScrollStatic(ContentsFragment fragment) {
        fragment.saveScrollPosition();
    }

    static boolean canSaveImage(ContentsFragment fragment, String path) {
        return fragment.saveImage(path);
    }

    /**
     * The adapter through which MediaDownloader reaches this fragment. Reference, book, chapter
     * and publication are read from the share helper on each call, not captured once.
     */
    private MediaDownloader.DownloadHost createShareCallbacks() {
        return new MediaDownloader.DownloadHost() {
            @Override
            public void runAction(int item) {
                ContentsFragment.this.startShare(item);
            }
            @Override
            public Reference getReference() {
                return ContentsFragment.getShareHelperOf(ContentsFragment.this).getReference();
            }
            @Override
            public String getTitle(int index) {
                // The index is ignored, so every title is the translated "Share_Video".
                return this.getString("Share_Video");
            }
            @Override
            public void showProgress(ProgressDialogSpec spec) {
                ContentsFragment.this.showProgress(spec);
            }
            @Override
            public void onMediaCreated(Uri data, String bookName, String bname, int sharetype) {
                // Only share type 2, which shareImageVideo passes, opens the video share dialog
                // here. Any other type shows no dialog from this callback.
                if (sharetype == 2) {
                    Reference ref = ContentsFragment.getShareHelperOf(ContentsFragment.this).getReference();
                    ShareDialog shareDialog = new ShareDialog(ContentsFragment.this.getActivity(), ContentsFragment.this.getLibrary());
                    ContentsFragment.this.shareTo("image-video", ref);
                    String subject = ContentsFragment.this.getLibrary().shareSubject(ref);
                    shareDialog.shareVideo(this.getString("Share_Video"), data, subject);
                }
            }

            @Override
            public void hideProgress(ProgressDialogSpec prgSpec) {
                ContentsFragment.this.hideProgress(prgSpec);
            }

            @Override
            public boolean saveImage(String filePath) {
                return ContentsFragment.canSaveImage(ContentsFragment.this, filePath);
            }

            @Override
            public boolean isAvailable(int videoSize) {
                return false;
            }

            @Override
            public void onFileSaved(String url) {
                ContentsFragment.this.showMessage(url);
            }

            @Override
            public Bible getBible() {
                return ContentsFragment.getShareHelperOf(ContentsFragment.this).getBook();
            }

            @Override
            public void showMessage(String message) {
                ContentsFragment.this.showMessage(message);
            }

            @Override
            public Chapter getChapter() {
                return ContentsFragment.getShareHelperOf(ContentsFragment.this).getVerse();
            }

            @Override
            public void closeDialog() {
                ContentsFragment.this.hideProgress();
            }

            @Override
            public Publication getPublication() {
                return ContentsFragment.getShareHelperOf(ContentsFragment.this).getChapter();
            }

            @Override
            public String getString(String s) {
                return ContentsFragment.this.translate(s);
            }
        };
    }

    /**
     * Gated first by the "text-on-image-video" setting. After that, hasShareableContent is called,
     * which may also record a visit.
     */
    private boolean canShareImageVideo() {
        if (!this.getLibrary().getSettings().isEnabled("text-on-image-video")) {
            return false;
        }
        ShareHelper sh = this.getShareHelper();
        return sh != null && sh.isReady() && this.hasShareableContent(sh);
    }

    /**
     * Each item is cast to ContentLink. For every verse-type link, the cache entry with the same
     * key is expanded into verses by the loader. Links with no cache entry add nothing, and the
     * output keeps the list's order.
     */
    private List collectVerseItems(VerseList list) {
        List collected = new ArrayList();
        VerseLoader loader = ((app.main.ReaderApp) this.getApp()).getContentManager().getVerseLoader();
        ArrayList items = list.getItems();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            Object it = items.get(i);
            ContentLink link = (ContentLink)it;
            if (link.getType().isVerse()) {
                VerseEntry entry = this.getLibrary().getContentCache().fetch(link.getKey());
                if (entry != null) {
                    collected.addAll(loader.loadVerses(entry));
                }
            }
        }

        return collected;
    }

    /**
     * The saved position is read before the load starts, so the finished page can scroll back to
     * it. Without a web view, the list is still reloaded into verseList, but nothing is drawn.
     */
    private void refreshContents() {
        String content = this.loadContents();
        ContentWebView webView = this.getContentView();
        if (webView != null) {
            this.pendingScrollPosition = this.getScrollPosition();
            webView.loadContent(content);
        }
    }

    /**
     * Runs only inside MainActivity with a ready helper. The library is synced first, then the
     * reference, verse text, text and a copied text layer are handed to the activity's
     * text-on-image screen.
     */
    private void openReference() {
        ShareHelper sh = this.getShareHelper();
        FragmentActivity activity = this.getActivity();
        if (activity instanceof MainActivity && sh != null && sh.isReady()) {
            this.syncShareState();
            PassageRange range = sh.copyTextLayer();
            ((MainActivity)activity).showTextOnImage(sh.getReference(), sh.getVerseText(), sh.getText(), range);
        }
    }

    private String getCurrentLocale() {
        return this.getLibrary().getSettings().getLanguage().getCode();
    }

    /**
     * With no list for the screen id, the empty string is returned and the web view shows a blank
     * page. Both filters are set on the renderer before rendering. The resource checker lets the
     * renderer test paths on disk.
     */
    private String loadContents() {
        this.verseList = this.getLibrary().getContentCache().findVerseList(this.screenId);
        if (this.verseList == null) {
            return "";
        }
        else {
            ContentsPageRenderer cpr = ((app.main.ReaderApp) this.getApp()).getContentManager().getContentsRenderer();
            this.applyVerseFilter(cpr);
            this.applyReferenceFilter(cpr);
            ((app.main.BaseActivity) this.requireActivity()).getPlatform().getMediaController().refresh();
            cpr.setResourceChecker(new ContentsPageRenderer.ResourceChecker() {
                @Override
                public boolean exists(String path) {
                    return ContentsFragment.this.getHostContext().exists(path);
                }
            });
            return cpr.renderPage(this.verseList);
        }
    }

    /**
     * Only MainActivity has a panel manager to show the share menu. Any other host gives null, and
     * showShareMenu then returns without showing anything.
     */
    private ShareMenuHost getShareActivityHost() {
        FragmentActivity activity = this.getActivity();
        if (activity instanceof MainActivity) {
            return ((MainActivity)activity).getPanelManager();
        }
        return null;
    }

    /**
     * Returns 0 when there is no listener or no screen id. scrollToPendingPosition treats 0 as
     * nothing to restore.
     */
    private int getScrollPosition() {
        if (this.listener != null && StringUtils.hasText(this.screenId)) {
            return this.listener.getSavedScroll(this.screenId);
        }
        return 0;
    }

    /**
     * Built on first use. onDestroyView and onResetConfirmed clear it, so the next call builds a
     * fresh helper.
     */
    private ShareHelper getShareHelper() {
        if (this.shareHelper == null) {
            this.shareHelper = new ShareHelper(this.getContext(), this.getApp().getDataSource(), this.getLibrary());
        }
        return this.shareHelper;
    }

    private ContentWebView getContentView() {
        return this.contentView;
    }

    /**
     * Splits on the last '-', so a screen id may itself contain dashes. For example, "a-b-7" gives
     * screen "a-b" at position 7. A dash at the start or end, or a negative parsed position,
     * leaves the link ignored.
     */
    private void handleFragmentLink(String fragment) {
        int dash = fragment.lastIndexOf(45);
        boolean found = false;
        String screenId = "";
        int position = -1;
        if (dash > 0 && dash < fragment.length() - 1) {
            screenId = fragment.substring(0, dash);
            position = StringUtils.parseInt(fragment.substring(dash + 1));
            found = position >= 0;
        }

        if (found) {
            openSection(screenId, position);
        }
    }

    /**
     * Dispatches on the prefix after normalising the link. "I-<n>" runs item n, "A-<n>" plays its
     * audio, "F-<screen>-<pos>" opens a section, "S-<x>-<y>" opens the share menu, "E-" opens
     * text-on-image and "FEED-<key>" opens a feed. Any other link is ignored.
     */
    private void handleInternalLink(String link) {
        String value = StringUtils.normalize(link);
        if (value.startsWith("I-")) {
            handleLinkAction(StringUtils.parseInt(value.substring(2)));
        } else if (value.startsWith("A-")) {
            showItemDialog(StringUtils.parseInt(value.substring(2)));
        } else if (value.startsWith("F-")) {
            handleFragmentLink(value.substring("F-".length()));
        } else if (value.startsWith("S-")) {
            handleSharePath(value.substring("S-".length()));
        } else if (value.startsWith("E-")) {
            openReference();
        } else if (value.startsWith("FEED-")) {
            String key = value.substring("FEED-".length());
            // The feed key is used both as the link's id and as its key.
            ContentLink cl = new ContentLink(key);
            cl.setFeedType(FeedType.FEED);
            cl.setLinkType(LinkType.LINK_TO_OTHER);
            cl.setKey(key);
            this.openOtherLink(cl);
        }
    }

    // The path holds the tap position as "x-y".
    private void handleSharePath(String path) {
        // The position is split at the last '-'. For example, "120-340" gives x 120 and y 340. A
        // dash at index 0 or no dash at all leaves the tap ignored.
        int split = path.lastIndexOf(45);
        if (split > 0) {
            int xPos = StringUtils.parseInt(path.substring(0, split));
            int yPos = StringUtils.parseInt(path.substring(split + 1));
            this.showShareMenu(xPos, yPos);
        }
    }

    /**
     * Four conditions must all hold: the helper is ready, it has a chapter, that chapter's parse
     * context is ready, and the reference's range is found in the verse index. Once the parse
     * context is ready, a visit is recorded even if the range check then fails.
     */
    private boolean hasShareableContent(ShareHelper sh) {
        if (sh != null && sh.isReady()) {
            Chapter holder = sh.getVerse();
            if (holder == null) {
                return false;
            } else {
                ParseContext context = holder.getParseContext();
                if (context != null && context.isReady()) {
                    this.recordVisit(sh.getChapter(), holder);
                    VerseIndex verseIndex = context.getVerseIndex();
                    String refText = sh.getReference().getRangeText();
                    return this.hasVerseRange(verseIndex, refText);
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * For example, "5" looks up verse 5 for both ends, while "5-7" looks up 5 and 7. Three or more
     * parts leave both collections null, so the result is false. Both ends must return non-empty
     * collections. An empty index or a blank range also gives false.
     */
    private boolean hasVerseRange(VerseIndex verseIndex, String range) {
        if (verseIndex != null && !verseIndex.isEmpty() && StringUtils.hasText(range)) {
            List<String> parts = StringUtils.split(range, '-');
            AbstractCollection fromValues = null;
            AbstractCollection toValues = null;
            if (parts.size() == 1) {
                fromValues = verseIndex.getVerses(parts.get(0).trim());
                toValues = fromValues;
            } else if (parts.size() == 2) {
                String fromKey = parts.get(0).trim();
                String toKey = parts.get(1).trim();
                fromValues = verseIndex.getVerses(fromKey);
                toValues = verseIndex.getVerses(toKey);
            }

            return fromValues != null
                    && toValues != null
                    && !fromValues.isEmpty()
                    && !toValues.isEmpty();
        } else {
            return false;
        }
    }

    /**
     * Runs only when the list has verse items. Cached verses are loaded first, and then the
     * renderer receives the expanded verse items.
     */
    private void applyVerseFilter(ContentsPageRenderer renderer) {
        if (this.verseList.hasVerseItems()) {
            this.cacheVerses(this.verseList);
            renderer.setItems(this.collectVerseItems(this.verseList));
        }
    }

    /**
     * The renderer reads the image data URI and text from this helper when it draws, not when the
     * filter is set. The helper instance is captured here, so a later reset does not affect a
     * renderer already holding it.
     */
    private void applyReferenceFilter(ContentsPageRenderer renderer) {
        if (this.verseList.hasReferenceFilter()) {
            final ShareHelper helper = this.getShareHelper();
            renderer.setVerseOfTheDay(new ContentsPageRenderer.VerseOfTheDay() {
                @Override
                public String getImageUrl() {
                    return helper.getDataUri();
                }

                @Override
                public String getText() {
                    return helper.getText();
                }
            });
        }
    }

    /**
     * The view is inserted at index 0, ahead of the container's other children. The listener must
     * be set before refreshContents so that the first page's finish restores the scroll. The
     * playlist section is given this screen id only when its settings enable the section for it;
     * otherwise it receives null.
     */
    private void setupWebView(LinearLayout root) {
        this.contentView = this.createWebView(this.getBackgroundColor());
        root.addView((View) this.contentView, 0);
        this.contentView.enableJavaScript();
        this.contentView.configureForContent();
        this.contentView.setEmbeddedYouTubeVideos(true);
        ContentWebViewListener listener = new ContentWebViewListener() {
            @Override
            public void onUrlClicked(String url) {
                ContentsFragment.processUrl(ContentsFragment.this, url);
            }

            // The scroll is restored first, and only then is the host told that the contents are
            // loaded. The isAdded check skips the host call after detach.
            @Override
            public void onPageFinished() {
                ContentsFragment.restoreScroll(ContentsFragment.this);
                if (ContentsFragment.this.isAdded() && ContentsFragment.getListener(ContentsFragment.this) != null) {
                    ContentsFragment.getListener(ContentsFragment.this).onContentsLoaded();
                }
            }

            @Override
            public void onPageRendered() {
                ContentsFragment.restoreScroll(ContentsFragment.this);
            }

            // Every scroll change is saved, so the listener always holds the latest place for this
            // screen.
            @Override
            public void onScrollChanged() {
                ContentsFragment.saveScrollStatic(ContentsFragment.this);
            }
        };
        this.contentView.setListener(listener);
        String sid = this.screenId;
        String sectionId = this.getLibrary().getSettings().getSectionSettings().isSectionEnabled(
                PlaylistSection.CONTENTS, sid) ? sid : null;

        this.showSection(PlaylistSection.CONTENTS, sectionId);
        this.refreshContents();
    }

    /**
     * A chapter is tracked only when both arguments are present and chapter.isValid() returns
     * false. Nothing is tracked without an activity, because the tracker is then null.
     */
    private void recordVisit(Publication publication, Chapter chapter) {
        if (publication != null && chapter != null) {
            if (!chapter.isValid()) {
                VisitTracker tracker = this.getVisitTracker();
                if (tracker != null) {
                    tracker.track(publication, chapter);
                }
            }
        }
    }

    /**
     * Only entries already marked as cached go to the loader. The loader is looked up once, on the
     * first entry that needs it.
     */
    private void cacheVerses(VerseList verseList) {
        AppContext context = this.getLibrary();
        ArrayList items = verseList.getItems();
        int size = items.size();
        VerseLoader loader = null;
        for (int i = 0; i < size; i++) {
            ContentLink contentLink = (ContentLink) items.get(i);
            if (contentLink.getType().isVerse()) {
                VerseEntry entry = this.getLibrary().getContentCache().fetch(contentLink.getKey());
                if (entry != null && entry.isCached()) {
                    if (loader == null) {
                        loader = ((app.main.ReaderApp) this.getApp()).getContentManager().getVerseLoader();
                    }
                    loader.cacheVerse(entry);
                }
            }
        }
    }

    /**
     * The library is synced before the content check, because the check reads the helper's state.
     * Each call creates its own MediaDownloader with new callbacks.
     */
    private void startShare(int shareType) {
        boolean prepared = this.syncShareState();
        ShareHelper helper = this.getShareHelper();
        if (prepared && this.hasShareableContent(helper)) {
            MediaDownloader launcher = new MediaDownloader(this, this.createShareCallbacks());
            launcher.startDownload(shareType);
        }
    }

    /**
     * A verse-of-the-day item is handled first, whatever its link type. Link types without a case
     * in the switch do nothing. LINK_TO_OTHER ends in the same listener call as LINK_TO_REFERENCE.
     */
    private void handleLinkAction(int index) {
        ContentLink link = this.verseList.getItem(index, this.getCurrentLocale());
        if (link != null) {
            if (link.getType().isVerseOfTheDay()) {
                this.openVerseOfTheDay();
            } else {
                switch (link.getLinkType()) {
                    case LINK_TO_REFERENCE:
                        this.openLink(link);
                        break;
                    case LINK_TO_SCREEN:
                        this.openScreen(link.getKey());
                        break;
                    case LINK_TO_OTHER:
                        this.openOtherLink(link);
                }
            }
        }
    }

    /**
     * The title is passed to the listener as the screen id of the section to open.
     */
    private void openSection(String title, int position) {
        this.saveScrollPosition();
        if (this.listener != null) {
            this.listener.onOpenSection(title, position);
        }
    }

    private void openOtherLink(ContentLink link) {
        this.saveScrollPosition();
        if (isAdded() && this.listener != null) {
            this.listener.onOpenLink(link);
        }
    }

    /**
     * The ids match the items added in showShareMenu: 200 shares an image and 201 a video. Other
     * ids are ignored.
     */
    public void onShareMenuItem(int itemId) {
        switch (itemId) {
            case 200:
                this.shareImage();
                return;
            case 201:
                this.shareImageVideo();
                return;
            default:
                return;
        }
    }

    @Override
    protected LinearLayout findContainer() {
        // Valid only after onCreateView has inflated the container.
        return (LinearLayout) this.container.findViewById(IdRes.CONTAINER);
    }

    /**
     * Requires that the permission check with code 205 passes and that the library sync succeeds.
     * With MediaStore, the image goes through buildImageUri under the export name plus ".jpg".
     * Otherwise the parent folders are created, the JPEG is written to the export path, its file
     * Uri is taken from the file manager, and the file is media-scanned. No dialog opens when no
     * Uri results.
     */
    public void shareImage() {
        if (this.getPermissionHelper().checkPermission(205) && this.syncShareState()) {
            Reference current = this.getShareHelper().getReference();
            String imageFile = this.getExportPath(current, "jpg");
            Uri imageUri = null;
            if (MediaController.useMediaStore()) {
                imageUri = this.buildImageUri(this.getExportName(current) + ".jpg");
            } else {
                FileUtils.mkdirs(FileUtils.parentOf(imageFile));
                if (this.saveImage(imageFile)) {
                    imageUri = this.getFileManager().getUriForFile(new File(imageFile));
                    FileUtil.scanFile(this.getContext(), imageFile);
                }
            }
            if (imageUri != null) {
                ShareDialog shareDialog = new ShareDialog(this.getActivity(), this.getLibrary());
                this.shareTo("image", current);
                String subject = this.getLibrary().shareSubject(current);
                shareDialog.shareImage(this.translate("Share_Image"), imageUri, subject);
            }
        }
    }

    public void shareImageVideo() {
        // Type 2 is the type that onMediaCreated turns into a video share.
        this.startShare(2);
    }

    public void refresh() {
        this.refreshContents();
    }

    @Override
    protected LinearLayout getContainer() {
        return container;
    }

    @Override
    public int getScreenType() {
        // The same type that openScreen pushes onto the screen history.
        return 51;
    }

    /**
     * The page is rendered again, so its HTML picks up the new theme along with the container's
     * background.
     */
    @Override
    public void onThemeChanged() {
        int backColor = this.getBackgroundColor();
        this.container.setBackgroundColor(backColor);
        this.updateTheme();
        this.refreshContents();
    }

    public VerseList getContentsList() {
        return this.verseList;
    }

    /**
     * An activity host must implement ContentsListener, or attaching fails with a
     * ClassCastException. A context that is not an Activity leaves the listener null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                this.listener = (ContentsFragment.ContentsListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnContentsMenuListener");
            }
        }
    }

    /**
     * The host is told first, before any setup. screenId must be read before setupWebView, because
     * setup performs the first load with it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.listener != null) {
            this.listener.onDetachRequested();
        }
        this.readFragmentArgs();
        Bundle args = this.getArguments();
        if (args != null) {
            this.screenId = args.getString("screen-id");
        }
        this.container = (LinearLayout) inflater.inflate(LayoutIds.CONTENTS_FRAGMENT, container, false);
        this.setViewRoot(this.container);
        LinearLayout webContainer = (LinearLayout) this.container.findViewById(IdRes.WEB_CONTAINER);
        this.setupWebView(webContainer);
        return this.container;
    }

    @Override
    public void onDestroyView() {
        // The scroll is saved while the view still exists. The view is then released and cleared,
        // and the helper is dropped so a new view builds its own.
        this.saveScrollPosition();
        if (this.contentView != null) {
            this.contentView.release();
            this.contentView = null;
        }
        this.shareHelper = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Once the listener is cleared, the null guards turn later navigation and scroll saves
        // into no-ops.
        this.listener = null;
        super.onDetach();
    }

    @Override
    protected int getBackgroundColor() {
        // Falls back to opaque white when the theme value cannot be used.
        return BitmapUtil.colorOrDefault(this.getConfig().getThemeColorValue(), Color.WHITE);
    }

    /** The screen's context, which also tells whether a file the contents name is there. */
    private HostContext getHostContext() {
        return new HostContext(this.getContext());
    }

    /** The contents' audio is in the app's assets. */
    private AssetManager getPlayerContainer() {
        return this.getContext().getAssets();
    }

    /** A chapter the contents show is read when it has not been (DataSource.recordVerseView). */
    private VisitTracker getVisitTracker() {
        // Without an activity this returns null and the visit is skipped. The lambda reads the
        // current book when it tracks, not when it is created.
        if (this.getActivity() == null) {
            return null;
        }
        return (publication, chapter) -> this.getApp().getDataSource().recordVerseView(this.getLibrary().getCurrentBook(), publication, chapter);
    }

    /** Dialog 205 confirmed on the contents: the verse of the day is read again and the page drawn anew. */
    public void onResetConfirmed() {
        // Clearing the helper before the reload means the renderer's verse of the day reads from a
        // newly built helper.
        this.shareHelper = null;
        this.refreshContents();
    }

    /** Dialog 206 confirmed on the contents: the place kept on the screen goes, the page shows from its top. */
    public void onClearConfirmed() {
        if (this.listener != null && StringUtils.hasText(this.screenId)) {
            // Storing 0 makes getScrollPosition return 0, which scrollToPendingPosition skips.
            this.listener.onSaveScroll(this.screenId, 0);
        }
        this.refreshContents();
    }

    /**
     * Wraps the screen's context and adds a file check by path. loadContents passes that check to
     * the renderer.
     */
    private static class HostContext extends ContextWrapper {
        HostContext(Context base) {
            super(base);
        }

        boolean exists(String path) {
            return FileUtils.exists(path);
        }
    }

    /**
     * The contract the host activity must fulfil. onSaveScroll and getSavedScroll together keep
     * one scroll position per screen id.
     */
    public interface ContentsListener {
        void onOpenLink(ContentLink link);

        void onOpenSection(String screenId, int position);

        void onSaveScroll(String screenId, int position);

        void onContentsLoaded();

        void onDetachRequested();

        int getSavedScroll(String screenId);
    }
}
