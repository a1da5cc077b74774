/*
 * Shows one page of a book in a reader pane, rendered as HTML in a ContentWebView. The page can be
 * a scripture chapter or introduction, a quiz, a Bloom or HTML book, or the assistant tab, with an
 * optional picture above or beside it that may pan with the Ken Burns effect. onCreateView reads
 * the book, collection, page and pane from the arguments and calls buildLayout, which creates the
 * web view and then calls refreshPage. refreshPage picks the chapter, builds a PageInfo, may first
 * wait for a chapter fetched from the platform, and then renders. The page talks back through link
 * URLs that handleLink dispatches, and through public callbacks named after its script calls:
 * verse and heading positions, scroll targets, selected text and Bloom messages. Scroll state is
 * shared through versePositions, pageScale, scrollY and scrollDirty, and quiz state (question
 * index, timer fields, allowNext) is reset each time quizHtml builds a page.
 */
package app.reader;

import app.main.AnnotationStorage;
import app.main.ContentManager;
import app.main.ReaderApp;
import app.main.IdRes;
import app.main.LayoutIds;
import app.main.ShareIconIds;

import app.model2.Asset;
import app.model2.AssetKind;
import app.model2.Catalog;
import app.settings.KenBurnsMode;
import app.settings.KenBurnsPoint;
import app.settings.KenBurnsSettings;
import app.model2.TextUtils2;
import app.settings.VideoRegistry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.BaseAIManager;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;

import app.booklist.ExportBuilder;
import app.booklist.DataSource;
import app.layout.ChapterLayout;
import app.plans.PlanDatabase;
import app.publication.AudioTiming;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.StyleContext;
import app.publication.MediaInfo;
import app.publication.PageContext;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.builder.AppSession;
import app.ui.AppRuntime;
import app.main.BaseActivity;
import app.ui.DrawableId;
import app.annotation.Annotation;
import app.annotation.AnnotationList;
import app.annotation.AnnotationType;
import app.assistant.AssistantSource;
import app.assistant.AssistantPage;
import app.assistant.AssistantTask;
import audio.download.AudioDownloadManager;
import audio.AudioListener;
import audio.SearchAudioTask;
import app.util.UiUtils;
import app.util.PathUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.flaviofaria.kenburnsview.Transition;
import com.flaviofaria.kenburnsview.TransitionGenerator;
import app.listeners.LinkListener;
import media.VideoItem;
import media.VideoList;
import app.menu.ShareMenu;
import app.pages.ShareMenuHost;
import app.theme.Pane;
import app.theme.PaneType;
import app.util.FileUtil;
import app.util.RectMath;
import app.util.BitmapUtil;
import app.audio.AudioMode;
import app.audio.AudioPlayer;
import app.audio.FileRequest;
import app.quiz.QuizDatabase;
import quiz.Answer;
import quiz.Question;
import quiz.Quiz;
import quiz.QuizPageRenderer;
import app.planmodel.PlanItem;
import app.plans.PlanProgress;
import search.PositionedWord;
import search.PositionedWordList;
import search.ScrollPosition;
import search.SelectedElement;
import search.SelectedElementList;
import app.css.CssStyle;
import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.StringUtils;
import app.common.ContentWebView;
import app.callbacks.FileCallback;
import widget.FontSizeListener;
import widget.KenBurnsImageView;
import widget.OnScreenTapListener;
import app.common.ShareDialog;
import widget.TappableImageView;
import widget.WebViewListener;

public class BookPageFragment extends BaseEditorFragment implements GestureDetector.OnGestureListener, KenBurnsView.TransitionListener, ReaderJsInterfaceBuilder.Page {
    /**
     * Top and bottom strings of the last scrollToYPos call; a repeated call with the same pair
     * does not scroll again.
     */
    private String lastScrollStart;
    private String lastScrollEnd;
    private View rootView;
    private ShareMenuHost contextMenu;
    private ContentWebView webView;
    private PopupWindow popupWindow;
    private ExportBuilder exportBuilder;
    /**
     * Zoom of the web view, taken when positions are collected or a scroll starts. It multiplies
     * page coordinates reported by the script into view pixels. While it is 0,
     * currentScrollPosition and positionIdAtScroll return null.
     */
    private float pageScale;
    /**
     * Heading tops keyed by the ids s1, s2 and so on, rebuilt by collectSectionPositions;
     * scrollToYPos uses it to bring the heading above a verse into view.
     */
    private PositionedWordList sectionPositions;
    /**
     * Top of each element with an id, in page coordinates, keyed by base verse id or plain id;
     * null until the first collectVersePositions.
     */
    private PositionedWordList versePositions;
    /**
     * Created in onCreateView. It runs scrollToElement again for pendingScrollId, and is posted
     * every 100 ms while the web view is not ready.
     */
    private Runnable scrollRetryTask;
    /**
     * Clears the text selection 200 ms after a bookmark toggle.
     */
    private Runnable bookmarkRefreshTask;
    /**
     * Ids of the page elements the reader selected. It is created in onCreateView, and most
     * selection methods use it without a null check, so they need the view created first.
     */
    private SelectedElementList selectedElements;
    private Runnable quizTimerTask;
    private VideoItem currentVideo;
    private Chapter currentPage = null;
    private String bookId = "";
    private String collectionId = "";
    /**
     * Index of this page among the book's pages, from the arguments; findCurrentChapter maps it to
     * a chapter and -1 maps to none.
     */
    private int pageIndex = -1;
    private TappableImageView imageView = null;
    private KenBurnsImageView kenBurnsImage = null;
    private FrameLayout imageContainer = null;
    private TextView viewButton = null;
    /**
     * Font size in px last applied to the page, so changeFontSize and updateFontSize skip a size
     * already shown; 0 until a page is rendered.
     */
    private int fontSizePx = 0;
    private int lineHeightPercent = 0;
    private long lastGestureTime = 0L;
    /**
     * Last non-zero mode passed to highlightVerse; mode 2 makes scrollToYPos animate whatever the
     * distance.
     */
    private int highlightMode = 0;
    /**
     * Set by handleLink, so the single-tap confirmation that follows a link click does not also
     * report a screen tap; onSingleTapConfirmed clears it again.
     */
    private boolean tapHandled = false;
    /**
     * needsPositionRefresh forces the headings to be collected again and positionsStale forces the
     * verse positions to be collected again; both are set after a font or line-height change.
     * scrollDirty marks verse positions that are being rebuilt and may not be used yet.
     */
    private boolean needsPositionRefresh = false;
    private boolean positionsStale = false;
    private boolean scrollDirty = false;
    /**
     * Element id a scroll waits for while the web view is not ready; onLayoutChanged and
     * scrollRetryTask retry it.
     */
    private String pendingScrollId = null;
    private int topInset = 0;
    /**
     * Position id restored from the saved state. When set, onPageLoaded scrolls there and
     * canRestorePosition refuses the saved ScrollPosition.
     */
    private String savedPositionId = null;
    /**
     * Scroll position kept by savePosition and applied by restorePosition once the page's verse
     * positions are known.
     */
    private ScrollPosition pendingScrollPosition = null;
    private int scrollY = 0;
    /**
     * Time of the last touch on the web view; scroll changes within a second of it count as the
     * reader's own and are reported.
     */
    private long lastTouchTime = 0L;
    private boolean textHidden = false;
    /**
     * 0 stands for the quiz start (the intro page when the quiz has one) and questions are
     * numbered from 1. It is kept across rotation through the saved state.
     */
    private int quizQuestionIndex = 0;
    private boolean quizActive = false;
    private boolean codeQuizFlag = false;
    /**
     * Timer state of the current question: whether it runs, its start time, its limit in ms and
     * the question index it was started for.
     */
    private boolean quizTimerRunning = false;
    private long quizStartTime = 0L;
    private long quizDurationMs = 0L;
    private int quizStartIndex = 0;
    /**
     * Turned off briefly while the plan block is hidden, so the jump in layout is not reported as
     * the reader scrolling.
     */
    private boolean scrollTrackingEnabled = true;
    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleDetector = null;
    private OnScreenTapListener tapListener = null;
    private OnPageLoadedListener pageLoadedListener = null;
    private FontSizeListener fontSizeListener = null;
    private OnScrollPositionChangedListener scrollListener = null;
    private LinkListener linkListener = null;
    private OnVerseSelectedListener verseListener = null;
    private AudioListener audioListener = null;
    private ChapterLayout.OnLayoutListener layoutListener = null;
    private OnSelectedTextListener selectedTextListener = null;
    /**
     * Scroll offset sent with the last reported scroll position; checkPlanProgress compares it
     * with the plan block's place.
     */
    private int lastScrollY = 0;
    /**
     * False only while the code keypad of a locked quiz shows; a double tap then does nothing.
     */
    private boolean allowNext = true;
    /**
     * Key of the platform chapter being fetched, and key of the one that has arrived.
     * requestChapterFromPlatform and notifyChapterReady pass a chapter through these two, so it is
     * requested once and shown once.
     */
    private String pendingChapterKey = null;
    private String loadedChapterKey = null;
    private ScriptureReader scriptureReader;

    /**
     * Package-level static access to the chapter keys and the page refresh, for code in the
     * package that holds a fragment but works outside its instance.
     */
    static String getPendingChapterKey(BookPageFragment fragment) {
        return fragment.pendingChapterKey;
    }

    static void setLoadedChapterKey(BookPageFragment fragment, String chapterKey) {
        fragment.loadedChapterKey = chapterKey;
    }

    static void setPendingChapterKey(BookPageFragment fragment, String chapterKey) {
        fragment.pendingChapterKey = chapterKey;
    }

    static void refreshPageOf(BookPageFragment fragment) {
        fragment.refreshPage();
    }

    /**
     * Hands a finished chapter request to notifyChapterReady, which checks the key again on the UI
     * thread.
     */
    static void onChapterReady(BookPageFragment fragment, String chapterKey, String message) {
        fragment.notifyChapterReady(chapterKey, message);
    }

    /**
     * Height left for a side picture. It is the root view's height once laid out; before that it
     * is the view height less the top inset, or less 160 dp when no inset is set. 24 dp is then
     * taken off, and the result is never below 120 dp. Example at density 1 before layout, with no
     * inset and a view height of 800: 800 - 160 - 24 = 616.
     */
    private int computeContentHeight() {
        int viewHeight = rootView != null ? rootView.getHeight() : 0;
        if (viewHeight <= 0) {
            int fallback = getTopInset() > 0 ? getTopInset() : dpToPx(160);
            viewHeight = getViewHeight() - fallback;
        }
        viewHeight -= dpToPx(24);
        return Math.max(dpToPx(120), viewHeight);
    }

    /**
     * Dispatches a URL clicked in the page. Links built by the page carry a code prefix followed
     * by an index or id, and the prefix picks the action: selection, audio, assistant,
     * annotations, notes, glossary, plans, quiz, references or videos. Anything else is treated as
     * an outside link. The prefixes are tested in order with startsWith, so a longer code that
     * starts like a shorter one must come first. tapHandled is set at the end whatever the branch.
     */
    private void handleLink(String url) {
        String link = StringUtils.getLinkTarget(url);
        Bible book = currentBook();
        Activity activity = getActivity();
        // substring drops the prefix: 7 is the length of SELECT- and 9 of DESELECT-, and what
        // follows is the element id.
        if (link.startsWith("SELECT-")) {
            selectVerse(link.substring(7));
        } else if (link.startsWith("DESELECT-")) {
            deselectVerse(link.substring(9));
        } else if (link.startsWith("TEXT-SELECTED")) {
            // Sent by the page after text was selected; the two numbers give the place in page
            // pixels where the menu should appear.
            showTextMenu(StringUtils.extractFirstInt(link), StringUtils.extractSecondInt(link));
        } else if (link.startsWith("A-")) {
            playAudio(link.substring(2), null);
        } else if (link.startsWith("AT-")) {
            // AT- carries the index of a task in the content store's task list; the A- test above
            // does not catch it because its second character is T.
            int index = Integer.parseInt(link.substring(3));
            runAssistantTask(getScripture().getContentStore().getTasks().get(index));
        } else if (link.startsWith("ASSISTANT-")) {
            if (link.equals("ASSISTANT-CHAT")) {
                showAssistantChat("");
            } else if (link.startsWith("ASSISTANT-ASK-")) {
                // 14 is the length of ASSISTANT-ASK-; the question is URL-decoded, and an empty
                // one is ignored.
                String question = decodeUrl(link.substring(14));
                if (StringUtils.isNotEmpty(question)) {
                    askAssistant(question);
                }
            } else {
                handleAssistantAction(link.substring(10));
            }
        } else if (link.startsWith("B-")) {
            // Selects every element of the annotation at this index as one selection and asks the
            // script to mark them.
            int index = Integer.parseInt(link.substring(2));
            Annotation annotation = currentChapterContent().getAnnotations().get(index);
            clearSelection();
            selectedElements.addId(annotation.getElementIds());
            updateSelectionState();
            selectElements(annotation.getElementIds());
        } else if (link.startsWith("F-")) {
            int index = Integer.parseInt(link.substring(2));
            linkListener.onFootnoteClicked(book, index, currentChapterContent());
        } else if (link.startsWith("E-")) {
            int index = Integer.parseInt(link.substring(2));
            linkListener.onEndnoteClicked(book, index, currentChapterContent());
        } else if (link.startsWith("G-")) {
            int bookIndex = StringUtils.extractFirstInt(link);
            int entryIndex = StringUtils.extractSecondInt(link);
            // The index is checked against the book count before the lookup; an index out of range
            // does nothing.
            if (getScripture() != null && linkListener != null && bookIndex >= 0 && bookIndex < getScripture().getBooks().size()) {
                Bible glossaryBook = getScripture().getBibles().get(bookIndex);
                linkListener.onGlossaryClicked(glossaryBook, entryIndex);
            }
        } else if (link.startsWith("I-")) {
            int index = Integer.parseInt(link.substring(2));
            linkListener.onIllustrationClicked(index, currentChapterContent());
        } else if (link.startsWith("N-")) {
            int index = Integer.parseInt(link.substring(2));
            Annotation annotation = currentChapterContent().getAnnotations().get(index);
            linkListener.onNoteClicked(annotation);
        } else if (link.startsWith("PLAN-")) {
            handlePlanAction(link.substring(5));
        } else if (link.startsWith("X-")) {
            int index = Integer.parseInt(link.substring(2));
            linkListener.onCrossReferenceClicked(book, index, currentChapterContent());
        } else if (link.startsWith("Q-ANSWER-")) {
            onAnswerSelected(StringUtils.parseInt(link.substring(9)));
        } else if (link.startsWith("Q-NEXT-QUIZ")) {
            nextQuiz();
        } else if (link.startsWith("Q-CONTENTS")) {
            linkListener.showContents();
        } else if (link.startsWith("Q-TRY-AGAIN")) {
            retryQuiz();
        } else if (link.startsWith("Q-START")) {
            startQuiz();
        } else if (link.startsWith("Q-NEXT")) {
            nextQuestion();
        } else if (link.startsWith("Q-UNLOCK-")) {
            unlockQuiz(link.substring(9));
        } else if (link.startsWith("R-")) {
            // R- indexes the references of the current chapter, while r- passes its index straight
            // to the listener; the match is case-sensitive, so these are two different codes.
            int index = StringUtils.parseInt(link.substring(2));
            Reference reference = currentChapterContent().getReference(index);
            linkListener.goToReference(book, reference, 0);
        } else if (link.startsWith("r-")) {
            int index = StringUtils.parseInt(link.substring(2));
            linkListener.goToReferenceAt(index, 0);
        } else if (link.equalsIgnoreCase("UP")) {
            linkListener.goBack();
        } else if (link.startsWith("V-")) {
            String verse = link.substring(2);
            verseListener.onVerseSelected(verse);
        } else if (link.startsWith("VIDEO-")) {
            playVideoAt(Integer.parseInt(link.substring(6)));
        } else if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("mailto:")) {
            if (url.startsWith("tel:")) {
                Intent intent = new Intent("android.intent.action.DIAL");
                intent.setData(Uri.parse(url));
                if (activity != null) {
                    activity.startActivity(intent);
                }
            }
        } else {
            // Web and mail links go to the system through a VIEW intent, only while the fragment
            // has an activity.
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
        tapHandled = true;
    }

    /**
     * Size of a picture shown beside the text in landscape. Width starts at 38% of the view, at
     * least 160 dp and at most half the view, and height follows the picture's aspect. When that
     * is too tall, the height is capped at the content height and the width scaled down; both end
     * at least 80 dp. Example at density 1: view 1000 wide, picture 400x800 (ratio 0.5), content
     * height 600: width 380, height 760 capped to 600, width 300.
     */
    private Rect computeImageRect(Drawable bitmap) {
        int contentHeight = computeContentHeight();
        int imageWidth = getViewWidth();
        int desiredWidth = Math.max(dpToPx(160), (int) (imageWidth * 0.38));
        if (imageWidth > 0) {
            desiredWidth = Math.min(desiredWidth, imageWidth / 2);
        }

        // A picture with no intrinsic height is treated as square, so the ratio is never a
        // division by zero.
        double ratio = bitmap.getIntrinsicHeight() > 0 ? (double) bitmap.getIntrinsicWidth() / bitmap.getIntrinsicHeight() : 1.0;
        int desiredHeight = (int) (desiredWidth / ratio);
        if (desiredHeight > contentHeight) {
            desiredHeight = contentHeight;
            desiredWidth = (int) (desiredHeight * ratio);
        }

        desiredWidth = Math.max(dpToPx(80), desiredWidth);
        desiredHeight = Math.max(dpToPx(80), desiredHeight);

        return new Rect(0, 0, desiredWidth, desiredHeight);
    }

    /**
     * Finishes a chapter request on the UI thread. A result whose key no longer matches
     * pendingChapterKey is dropped, because a later request has taken its place. A matching key
     * moves to loadedChapterKey, which lets the next refreshPage pass requestChapterFromPlatform
     * once, and the page is then drawn, with any message shown as a snackbar.
     */
    private void notifyChapterReady(String chapterKey, String message) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (!chapterKey.equals(pendingChapterKey)) return;
            pendingChapterKey = null;
            loadedChapterKey = chapterKey;
            resetSpacer();
            refreshPage();
            if (StringUtils.isNotEmpty(message)) {
                showSnackbar(message, -1);
            }
        });
    }

    /**
     * Undoes one element's selection, in the list and on the page. When nothing remains selected,
     * the listener is told to clear the text selection. It is ignored where long-press selection
     * is off.
     */
    private void deselectVerse(String value) {
        if (isSelectionBlocked()) {
            return;
        }
        selectedElements.removeId(value);
        selectedTextListener.onSelectionChanged(getPaneIndex());
        if (selectedElements.isEmpty()) {
            clearTextSelection();
        }
        String sjs = "modifyClassOfElements('" + value + "', 'selected', false);";
        runJs(sjs);
    }

    /**
     * Reference of the page: the audio section's reference when the chapter has one, else book id,
     * publication id and chapter number.
     */
    private Reference referenceFor(Publication element, Chapter page, Bible book) {
        if (page.hasAudioSection() && page.getAudioSection().isPresent()) {
            return page.getAudioSection().getReference();
        }
        return new Reference(book.getId(), element.getId(), page.getNumber());
    }

    /**
     * True when the web view was touched less than 1000 ms ago; resetTouchTime sets the time to 0,
     * which makes this false.
     */
    private boolean isRecentTouch() {
        long gap = 1000;
        return System.currentTimeMillis() - lastTouchTime < gap;
    }

    /**
     * Adds one element to the selection, up to the count given by the annotation-max-select
     * feature. The listener can refuse the new state: updateSelectionState then returns false, the
     * id is taken out again and the page is not marked, so list and page stay in step.
     */
    private void selectVerse(String value) {
        if (isSelectionBlocked()) {
            return;
        }
        int maxSelections = getFeatures().getInt("annotation-max-select");
        if (selectedElements == null || selectedElements.size() >= maxSelections) {
            return;
        }

        selectedElements.addId(value);
        selectedTextListener.onSelectionChanged(getPaneIndex());
        if (!updateSelectionState()) {
            selectedElements.removeId(value);
            return;
        }
        runJs("modifyClassOfElements('" + value + "', 'selected', true);");
    }

    /**
     * Text shown under the picture of an audio-only book. It is empty unless the book is
     * audio-only, book and page are known, and the show-reference-under-audio-image property
     * allows it.
     */
    private String audioReference(Bible book, Publication element, Chapter page) {
        boolean shouldShowReference = Publication.isAudioOnly(element)
                && book != null
                && page != null
                && StringUtils.toBoolean(element.getProperties().getString("show-reference-under-audio-image"), true);
        if (!shouldShowReference) {
            return "";
        }
        Reference reference = referenceFor(element, page, book);
        return getScripture().getReferenceText(book, reference, true, true);
    }

    /**
     * Pause and resume reach the Bloom player as a posted control message; evaluateAssistantJs
     * does nothing on other pages.
     */
    private void pauseVideo() {
        evaluateAssistantJs("{\"messageType\":\"control\", \"pause\":true}");
    }

    /**
     * Opens the share dialog for the text; the selection's reference is logged first, before the
     * caller clears the selection.
     */
    private void shareContent(String content) {
        ShareDialog shareDialog = new ShareDialog(getActivity(), getAppRoot());
        logDebugShare("text", getSelectionReference());
        String title = localize("Share_Via");

        shareDialog.share(title, content);
    }

    /**
     * Top margin in px of a story picture when the book leaves space for a header: 32 dp.
     */
    private int imageMarginPx() {
        int margin = dpToPx(32);
        return margin;
    }

    private boolean hasImageView() {
        return getImageView() != null;
    }

    /**
     * Pauses media, then goes back 100 ms later on the view's queue when the page view exists, or
     * at once when it does not.
     */
    private void onBackAction() {
        pauseMedia();
        if (getMainView() != null) {
            getMainView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (linkListener != null) linkListener.goBack();
                }
            }, 100L);
        } else {
            if (linkListener != null) linkListener.goBack();
        }
    }

    /**
     * A saved position is applied only when all of these hold: the pane shows the reader's current
     * page, no position id was restored from the saved state, and the reader's scroll is not
     * locked.
     */
    private boolean canRestorePosition() {
        ScriptureReader scripture = getScripture();
        return pendingScrollPosition != null && scripture != null
                && isFirstPageLoad()
                && StringUtils.isEmpty(savedPositionId)
                && !scripture.isScrollLocked();
    }

    /**
     * Measured height of the web view less the top inset; callers use it as the visible height of
     * the page.
     */
    private int bottomInset() {
        if (hasWebView()) {
            return getWebView().getMeasuredHeight() - getTopInset();
        }
        return 0;
    }

    private boolean hasWebView() {
        ContentWebView webView = getWebView();
        return webView != null;
    }

    /**
     * Audio-only books outside the chapter-only layout show their picture inside a shadowed frame.
     */
    private boolean usesImageLayout() {
        Publication element = currentElement();
        boolean imageLayout = Publication.isAudioOnly(element) && !isChapterOnlyLayout();
        return imageLayout;
    }

    private void clearTextSelection() {
        selectedTextListener.onSelectionCleared();
    }

    /**
     * True on the quiz's intro page: the quiz has an intro and no question has been started (index
     * 0).
     */
    private boolean isQuizIntro(Quiz quiz) {
        if (quiz == null || !quiz.hasIntro() || quizQuestionIndex != 0) {
            return false;
        }
        return true;
    }

    /**
     * Appends the book's copy-share-message setting on a line of its own when it is set.
     */
    private String appendShareFooter(String address) {
        String shareFooter = currentBook().getSettings().getString("copy-share-message");
        if (StringUtils.isNotEmpty(shareFooter)) {
            address = address + "\n" + shareFooter;
        }
        return address;
    }

    private String rewriteAssetUrl(String existingFullPath) {
        Pattern pattern = Pattern.compile(".*/([0-9a-fA-F-]+)/(.+)");
        Matcher matcher = pattern.matcher(existingFullPath);
        if (matcher.matches()) {
            // This local hides the bookId field within the block.
            String bookId = matcher.group(1);
            String filePath = matcher.group(2);
            if (bookId != null && filePath != null) {
                Bible book = currentBook();
                Publication page = book.findBook(bookId);
                if (page != null) {
                    String decodedFilePath = decodeUrl(filePath);
                    String relativePath = decodedFilePath;
                    if (relativePath.startsWith("index.htm") && !page.getStartPage().equalsIgnoreCase("index.htm")) {
                        relativePath = relativePath.replace("index.htm", page.getStartPage());
                    }
                    String shortPath = "books/" + book.getId();
                    existingFullPath = "file:///android_asset/" + shortPath + "/" + page.getId() + "/" + relativePath;
                    Log.d("AB-Bloom", "Bloom book path: " + existingFullPath);
                }
            }
        }
        return existingFullPath;
    }

    /**
     * Builds the text-selection menu from the catalog switches and features (copy, share, text on
     * image and search, ids 5001 to 5004) and shows it where the page reported. The script's
     * coordinates are CSS pixels, so they are scaled by the display density and offset by the web
     * view's place on screen. The menu is placed 160 px above the touch.
     */
    private void showTextMenu(int clientX, int clientY) {
        ShareMenuHost contextMenu = createMenuHost();
        contextMenu.clear();

        ShareMenu menu = new ShareMenu();

        Catalog config = currentBook().getCatalog();
        if (config.isEnabled("bc-allow-copy-text")) {
            menu.addItem(5001, DrawableId.COPY, localize("Menu_Item_Copy"));
        }
        if (config.isEnabled("bc-allow-share-text")) {
            menu.addItem(5002, DrawableId.SHARE, localize("Menu_Item_Share"));
        }
        AppSession appSession = getAppSession();
        if (appSession.isImageCreatorEnabled() && isFeatureEnabled("text-on-image") && config.isEnabled("bc-allow-text-on-image")) {
            menu.addItem(5003, ShareIconIds.IMAGE, localize("Menu_Item_Image"));
        }
        if (isFeatureEnabled("search")) {
            menu.addItem(5004, DrawableId.SEARCH, localize("Menu_Search"));
        }
        contextMenu.setTopOffset(getMenuBackground());
        contextMenu.setBottomOffset(getMenuTextColor());
        float density = getResources().getDisplayMetrics().density;
        int[] loc = new int[2];
        getWebView().getLocation(loc);
        int offsetX = Math.round(clientX * density);
        int offsetY = Math.round(clientY * density);
        int radius = 160;
        contextMenu.showMenuAtPosition(menu, loc[0] + offsetX, loc[1] + offsetY - radius, false);
    }

    /**
     * Adds a button naming the book at the top end corner. It appears only when the reader has
     * more than one book, the layout-config-change-viewer-button feature is on and the page is not
     * a quiz. A tap asks the layout listener to change the viewer.
     */
    private void addViewButton(FrameLayout parent) {
        boolean showViewButton = isFeatureEnabled("layout-config-change-viewer-button");
        if (scriptureReader.getBooks().size() > 1 && showViewButton && !Publication.isQuiz(currentElement())) {
            viewButton = new TextView(getActivity());
            viewButton.setPadding(12, 3, 12, 3);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, dpToPx(2), dpToPx(4), 0);
            lp.gravity = Gravity.TOP | Gravity.END;
            viewButton.setLayoutParams(lp);
            styleViewButton();
            Bible book = currentBook();
            if (book != null) {
                String name = book.getName();
                viewButton.setText(name);
            }
            parent.addView(viewButton);
            viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View demoView) {
                    layoutListener.onViewerButtonClicked();
                }
            });
        }
    }

    /**
     * Publication this fragment shows, or null without a page or a book. A publication not yet
     * loaded is loaded on first access, so callers can pay that cost here.
     */
    private Publication currentElement() {
        Publication element = null;
        if (hasCurrentPage()) {
            Bible book = currentBook();
            if (book != null) {
                String elementId = currentElementId();
                element = book.getBook(elementId);
                if (element != null) {
                    if (!element.isLoaded()) {
                        getPageFactory().loadBook(book, element);
                    }
                }
            }
        }
        return element;
    }

    /**
     * Shows the explanation for the answer, with or without a Next button, or only the Next button
     * when there is no explanation. Single quotes are escaped because the text goes into a
     * single-quoted script string.
     */
    private void showExplanation2(Question question, Answer answer, boolean showNext) {
        String explain = question.getExplanation(answer);
        if (StringUtils.isNotEmpty(explain)) {
            QuizPageRenderer pageProps = getPageFactory().getQuizRenderer(currentBook(), currentElement());
            String formatted = pageProps.applyNonBreakingSpaces(explain);
            formatted = formatted.replace("'", "\\'");
            if (showNext) {
                runJs("showExplanationAndNextButton('" + formatted + "')");
            } else {
                runJs("showExplanation('" + formatted + "')");
            }
        } else {
            if (showNext) {
                runJs("showNextButton()");
            }
        }
    }

    /**
     * Page and publication used for sharing and text on image; a pane on another tab gets the
     * reader's section context instead.
     */
    private PageContext currentPlayback() {
        Publication element = currentElement();
        Chapter page = currentPage;
        int sectionIndex = getSectionIndex(getPaneIndex());
        if (sectionIndex > 0) {
            return getScripture().getSectionContext(currentBook(), element, page, sectionIndex);
        }
        return new PageContext(element, page);
    }

    /**
     * Colours the answer being read aloud in the theme's highlight colours, white on grey by
     * default.
     */
    private void applyHighlights(int questionIndex) {
        String answerTextColor = themeColor("QuizAnswerTextColor", "white");
        String answerHighlightBackgroundColor = themeColor("QuizAnswerHighlightBackgroundColor", "grey");
        changeAnswerColor2(questionIndex, answerTextColor, answerHighlightBackgroundColor);
    }

    /**
     * Quiz audio is played with the last argument false, all other audio with true.
     */
    private void playAudio(String audioFile, AudioPlayer.OnCompletionListener listener) {
        boolean notQuiz = !Publication.isQuiz(currentElement());
        audioListener.playAudio(audioFile, listener, notQuiz);
    }

    /**
     * With auto-advance the next question follows after a delay; otherwise the page shows a Next
     * button.
     */
    private void advanceOrShowNext() {
        if (currentElement().getQuiz().getProperties().getBoolean("auto-advance")) {
            scheduleAutoAdvance();
            return;
        }
        runJs("showNextButton()");
    }

    /**
     * An annotation without a reference gets one for the current book, publication and chapter,
     * carrying its element ids, before it is stored.
     */
    private void ensureAnnotationReference(Annotation annotation) {
        if (!annotation.hasReference()) {
            Reference reference = new Reference(currentBook().getId(), currentElement().getId(), currentPage.getNumber());
            reference.setElementId(annotation.getElementIds());
            annotation.setReference(reference);
        }
    }

    /**
     * Book, publication and chapter to show in this pane. The chapter falls back to
     * findCurrentChapter and then to the introduction. When reader, book and publication are
     * known, the reader's section context for the pane's tab is returned instead, so a pane on
     * another tab gets that tab's content.
     */
    private PageContext currentPageContext() {
        ScriptureReader scripture = getScripture();
        int sectionIndex = scripture != null ? getSectionIndex(getPaneIndex()) : 0;
        Publication element = currentElement();
        Bible book = currentBook();
        Chapter page = currentPage;
        if (page == null) {
            page = findCurrentChapter();
        }
        PageContext context = new PageContext(book, element, page);
        if (page == null && element != null && element.hasIntroduction()) {
            page = element.getIntroduction();
            context.setChapter(page);
        }
        if (scripture != null && book != null && element != null) {
            return scripture.getSectionContext(book, element, page, sectionIndex);
        }
        return context;
    }

    /**
     * Reads the question aloud and then its answers in turn, only when quiz audio is on and the
     * question has audio; without question audio the answers start at once.
     */
    private void playQuestionAudio() {
        if (getAppSession().isQuizAudioEnabled()) {
            Question question = currentQuestion();
            if (question != null && question.hasAudio()) {
                if (question.hasQuestionAudio()) {
                    playAudio(question.getQuestionAudio(), new AudioPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(AudioPlayer player) {
                            playAnswerAudio(0);
                        }
                    });
                    return;
                }
                playAnswerAudio(0);
            }
        }
    }

    /**
     * Updates the selection menu, showing the bookmark action as set when the first selected
     * element already has a bookmark on this page. It returns the listener's answer, which
     * selectVerse uses to accept or refuse a selection.
     */
    private boolean updateSelectionState() {
        boolean empty = selectedElements.isEmpty();
        boolean hasBookmark = false;
        if (!empty && currentPage != null) {
            SelectedElement element = selectedElements.get(0);
            AnnotationList bookmarks = currentPage.getAnnotations().findByElementId(element.getId());
            if (bookmarks != null && !bookmarks.isEmpty()) {
                hasBookmark = true;
            }
        }
        return selectedTextListener.updateSelectionMenu(currentBook(), hasBookmark);
    }

    private void ensureAnnotationReferences(AnnotationList annotations) {
        for (Annotation annotation : annotations) {
            ensureAnnotationReference(annotation);
        }
    }

    /**
     * Rebuilds the page views from scratch. Old views and the web view are released first, and the
     * orientation follows the picture mode. The web view is then added, framed by borders when the
     * book has them and the picture is not beside it. The viewer button and the web view setup
     * follow, and the content comes last. In the chapter-only layout no web view is made, so
     * refreshPage sets only the picture and the audio chapter.
     */
    private void buildLayout() {
        FrameLayout frame = (FrameLayout) rootView.findViewById(IdRes.page_frame);
        LinearLayout content = (LinearLayout) rootView.findViewById(IdRes.page_content);
        clearViews(frame, content);
        setContentOrientation(content);
        if (!isChapterOnlyLayout()) {
            if (hasBorder() && !isSideBySideImage()) {
                addTopBorder(content);
                addBorderedWebView(content);
                addBottomBorder(content);
            } else {
                addWebView(content, false);
            }
            addViewButton(frame);
            setupWebView();
        }
        refreshPage();
    }

    private void playVideoFile(VideoItem video) {
        Asset source = getAppSession().getAssets().findAsset(video.getSourceId());
        AssetKind kind = source != null ? source.getKind() : AssetKind.NONE;
        String url;
        switch (kind) {
            case ASSETS:
                url = assetVideoUrl(video);
                break;
            case FOLDER:
            case DOWNLOAD:
                url = null;
                if (getPermissionHelper().checkAccess(getScripture(), source, 202, 501)) {
                    if (video.hasLocalFile()) {
                        String path = video.getLocalFile();
                        if (StringUtils.isNotEmpty(path)) {
                            if (path.toLowerCase().startsWith("content://")) {
                                path = FileUtil.getPath(getContext(), Uri.parse(path));
                            }
                            if (!path.toLowerCase().startsWith("file://")) {
                                url = "file://" + path;
                            }
                        }
                    }
                    if (StringUtils.isEmpty(url)) {
                        FileCallback callback = new FileCallback() {
                            @Override
                            public void onFileMissing(FileRequest request) {
                                if (request.getVideo().isOnline()) {
                                    showVideo(request.getVideo());
                                    return;
                                }
                                showFileNotFound(request.getVideo().getFileName());
                            }

                            @Override
                            public void onDownloadComplete(FileRequest request) {
                                if (request.isCompleted()) {
                                    playVideoFile(request.getVideo());
                                }
                            }

                            @Override
                            public void onFileFound(FileRequest request) {
                                if (request.isFound()) {
                                    showVideo(request.getVideo());
                                }
                            }

                            @Override
                            public void onDownloadRequested(FileRequest request) {
                                if (request.isFound()) {
                                    linkListener.downloadVideo(request.getVideo());
                                }
                            }
                        };
                        FileRequest request = new FileRequest(source, video);
                        new FileRequestTask(request, callback).execute(new String[0]);
                    }
                }
                break;
            default:
                url = null;
                break;
        }
        if (StringUtils.isNotEmpty(url)) {
            // The page names its video elements VIDEO plus the video's index in the chapter's
            // list, so the same index finds the element here.
            String id = "VIDEO" + currentChapterContent().getVideos().indexOf(video);
            runJs("playVideoFile(\"" + id + "\", \"" + url + "\")");
        }
    }

    /**
     * The picture goes first in the layout, above the text or to its left. Side-by-side pictures
     * are sized again after layout, when the view width is known.
     */
    private void addImage(LinearLayout layout, ImageView view, Drawable drawable) {
        if (usesImageLayout()) {
            imageContainer = createImageFrame(view, drawable);
            layout.addView(imageContainer, 0);
        } else {
            layout.addView(view, 0);
        }
        if (isSideBySideImage()) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    resizeImage();
                }
            });
        }
    }

    /**
     * Double taps go to the tap listener unless a code keypad is showing. A single tap is reported
     * only when no link took it, and tapHandled is reset for the next tap. Pinch zoom gets its own
     * detector only when its feature is on.
     */
    private void setupGestures() {
        gestureDetector = new GestureDetector(getActivity(), this);
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (allowNext) {
                    tapListener.onScreenDoubleTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (!tapHandled) {
                    tapListener.onScreenTap();
                }
                tapHandled = false;
                return false;
            }
        });
        if (isPinchZoomEnabled()) {
            scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
        }
    }

    /**
     * Plays a video inside the page: a file by its URL, an online one through its embed URL with
     * the app's video key. A video without a URL plays nothing.
     */
    private void showVideo(VideoItem video) {
        if (canPlayVideoInline()) {
            String id = "VIDEO" + currentChapterContent().getVideos().indexOf(video);
            String url = video.getUrl();
            if (url != null) {
                runJs(video.isFile() ? "playVideoFile('" + id + "', '" + url + "')"
                        : "playOnlineVideo('" + id + "', '" + VideoItem.embedUrl(video.getUrl(), true, getAppSession().getVideoApiKey()) + "')");
                return;
            }
        } else {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(video.getUrl()));
            Context activity = getActivity();
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Starts the countdown of the current question when an unanswered question of a timed quiz is
     * shown. An earlier timer is stopped first, so two never run at once. The question index is
     * stored so that updateQuizTimer stops when the question changes. The first tick is posted on
     * the view, and later ticks follow every 100 ms.
     */
    private void startQuizTimer() {
        stopQuizTimer();
        Publication element = currentElement();
        if (quizActive && Publication.isQuiz(element)) {
            Quiz quiz = element.getQuiz();
            Question question = currentQuestion();
            if (question != null && !question.isAnswered() && quiz.isTimed()) {
                quizStartIndex = quizQuestionIndex;
                quizStartTime = System.currentTimeMillis();
                quizDurationMs = quiz.getTimeLimitSeconds() * 1000L;
                quizTimerRunning = true;
                runJs("setQuizTimingProgress(0, " + quiz.getTimeLimitSeconds() + ")");
                quizTimerTask = new Runnable() {
                    @Override
                    public void run() {
                        updateQuizTimer();
                    }
                };
                getMainView().post(quizTimerTask);
            }
        }
    }

    /**
     * Adds the web view. It gets width 0 and weight 1 when it shares a row with borders or a
     * picture, and fills the parent otherwise. In the two-pane layout with a second book shown, a
     * 12 px gap separates the panes: below the first pane and above the second.
     */
    private void addWebView(LinearLayout layout, boolean weighted) {
        webView = createWebView(getBackgroundColor());
        webView.setAllowFullScreen(isFeatureEnabled("video-allow-fullscreen"));
        ViewGroup.MarginLayoutParams params;
        if (weighted) {
            params = new LinearLayout.LayoutParams(0, -1, 1.0F);
        } else if (isSideBySideImage()) {
            params = new LinearLayout.LayoutParams(0, -1, 1.0F);
        } else {
            params = new LinearLayout.LayoutParams(-1, -1);
            if (getScripture().getLayoutMode() == DataSource.TWO_PANE && isSecondPaneVisible()) {
                if (getPaneIndex() == 0) {
                    params.setMargins(0, 0, 0, 12);
                } else {
                    params.setMargins(0, 12, 0, 0);
                }
            }
        }
        webView.setLayoutParams(params);
        layout.addView((View) webView);
    }

    /**
     * Spaces in the path are written as %20 for the URL.
     */
    private String bloomBookUrl(Publication element) {
        return ("file:///android_asset/books/" + currentBook().getId() + "/" + element.getId() + "/" + element.getStartPage()).replace(" ", "%20");
    }

    /**
     * Pans the picture from the page's start rectangle to its end rectangle over the length of the
     * page's audio; the fragment is told when each pass ends.
     */
    private void setupKenBurns(Chapter page) {
        if (page.hasKenBurns()) {
            long duration = kenBurnsDuration(page);
            KenBurnsTransitionGenerator generator = new KenBurnsTransitionGenerator(page.getKenBurnsSettings(), duration);
            kenBurnsImage.setTransitionGenerator(generator);
            kenBurnsImage.setTransitionListener(this);
        }
    }

    /**
     * Plays answer audio from this index on, each answer's completion starting the next one. The
     * previous answer's colour is reset and the current one highlighted. The chain stops at the
     * first answer without audio, or after the last answer.
     */
    private void playAnswerAudio(int index) {
        Question question = currentQuestion();
        if (question != null) {
            if (index > 0) {
                resetAnswerColor(index - 1);
            }
            if (index < question.getAnswers().size()) {
                Answer answer = question.getAnswers().get(index);
                if (answer.hasAudio()) {
                    AudioPlayer.OnCompletionListener listener = new AudioPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(AudioPlayer player) {
                            playAnswerAudio(index + 1);
                        }
                    };
                    applyHighlights(index);
                    playAudio(answer.getAudio(), listener);
                }
            }
        }
    }

    /** Posted from the thread of a request that a newer one replaced: it writes nothing into the page. */
    private boolean isReplaced(Thread request) {
        AIManager manager = getAIManager();
        return manager != null && manager.isReplaced(request);
    }

    /**
     * Stops every request of the assistant manager; replies from those threads count as replaced
     * and are not written into the page.
     */
    private void stopAssistant() {
        AIManager manager = getAIManager();
        if (manager != null) {
            manager.stopThreads();
        }
    }

    /**
     * Builds a row of left border, web view and right border; the row takes weight 1 beside a
     * picture.
     */
    private void addBorderedWebView(LinearLayout layout) {
        LinearLayout container = createBorderContainer();
        if (isSideBySideImage()) {
            container.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0F));
        }
        addLeftBorder(container);
        addWebView(container, true);
        addRightBorder(container);
        layout.addView(container);
    }

    /**
     * Chapter shown at pageIndex. In a right-to-left book the pages run backwards, so the index is
     * mirrored over a count that includes the introduction, then moved past the introduction,
     * which has no chapter. Example with 10 chapters and an introduction, right-to-left: page 0
     * gives 11 - 0 - 1 = 10, less 1, so chapter index 9 (the last); page 10 gives 0, less 1 = -1,
     * so null, which stands for the introduction. With hide-empty-chapters only non-empty chapters
     * count.
     */
    private Chapter findCurrentChapter() {
        Publication element = currentElement();
        if (element != null) {
            List<Chapter> chapters;
            if (isFeatureEnabled("hide-empty-chapters")) {
                chapters = element.getNonEmptyChapters();
            } else {
                chapters = element.getChapters();
            }
            if (chapters != null) {
                int index = getPageIndex();
                if (currentBook().isRightToLeft()) {
                    index = chapterCount(element, chapters) - index - 1;
                }
                if (element.hasIntroduction()) {
                    index--;
                }
                if (index >= 0 && index < chapters.size()) {
                    return chapters.get(index);
                }
            }
        }
        return null;
    }

    /**
     * Connects the web view's callbacks. Bloom URLs are rewritten to app assets, link clicks go to
     * handleLink, load and scroll events come back to this fragment, and a layout change retries a
     * waiting scroll.
     */
    private void initWebView(ContentWebView view, String jsName) {
        Object jsInterface = createJsInterface();
        view.init(new WebViewListener() {
            @Override
            public String rewriteUrl(String url) {
                return Publication.isBloom(currentElement()) ? rewriteAssetUrl(url) : url;
            }

            @Override
            public boolean isScripturePage() {
                return !isBloomPlayerPage() && !isHtmlBook();
            }

            @Override
            public void onLinkClicked(String url) {
                handleLink(url);
            }

            @Override
            public void onPageLoaded() {
                BookPageFragment.this.onPageLoaded();
            }

            @Override
            public void onLayoutChanged() {
                if (hasPendingScroll()) {
                    scrollToElement(pendingScrollId);
                }
            }

            @Override
            public void onScrollChanged() {
                BookPageFragment.this.onScrollChanged();
            }
        }, getActivity(), jsInterface, jsName);
    }

    /**
     * Plays the video at this index in the chapter's video list: local ones inside the page,
     * online ones through showVideo. An index at or past the end is ignored. The video is kept for
     * replayVideo.
     */
    private void playVideoAt(int index) {
        VideoRegistry registry = currentChapterContent();
        VideoList videos;
        if (registry != null) {
            videos = registry.getVideos();
        } else {
            videos = null;
        }
        if (videos != null && index < videos.size()) {
            VideoItem video = videos.get(index);
            currentVideo = video;
            if (video.isLocal()) {
                playVideoFile(video);
                return;
            }
            if (video.isOnline()) {
                showVideo(video);
            }
        }
    }

    /**
     * Stops the timer and removes its pending tick; the page's timer bar is told only when a timer
     * was running.
     */
    private void stopQuizTimer() {
        boolean wasRunning = quizTimerRunning;
        quizTimerRunning = false;
        if (quizTimerTask != null && getMainView() != null) {
            getMainView().removeCallbacks(quizTimerTask);
        }
        quizTimerTask = null;
        if (wasRunning) {
            runJs("stopQuizQuestionTimer()");
        }
    }

    /**
     * Question sent to the assistant. The content store formats it for the app language, and the
     * reference's display text is appended when there is one.
     */
    private String buildAssistantQuestion(String question, Reference reference) {
        String language = getAppSession().getLanguage().getCode();
        AssistantSource config = getScripture().getContentStore();
        if (config != null) {
            question = config.formatQuestion(question, language);
        }
        if (reference != null) {
            String referenceText = reference.getDisplayText();
            if (StringUtils.isNotEmpty(referenceText)) {
                question = question + " Reference: " + referenceText + ".";
            }
        }
        return question;
    }

    private int currentChapterNumber() {
        if (findCurrentChapter() != null) {
            return findCurrentChapter().getNumber();
        }
        return 0;
    }

    /**
     * Sets up the web view after it is created. The touch listener feeds the pinch detector when
     * there is one and the gesture detector, and records the touch time that decides whether
     * scroll changes are reported. finishSetup comes last, after every other setting.
     */
    private void setupWebView() {
        ContentWebView view = getWebView();
        initWebView(view, jsInterfaceName());
        view.setBackgroundColor(getBackgroundColor());
        view.applySettings();
        view.setEmbeddedYouTubeVideos(true);
        setupGestures();
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touchedView, MotionEvent event) {
                if (scaleDetector != null) {
                    scaleDetector.onTouchEvent(event);
                }
                boolean handled = gestureDetector.onTouchEvent(event);
                lastTouchTime = System.currentTimeMillis();
                return handled;
            }
        });
        if (isLongPressDisabled()) {
            view.disableLongPress();
        }
        view.finishSetup();
    }

    /**
     * Posts a JSON message into the Bloom player page on the UI thread. Double quotes are escaped
     * because the message goes into a double-quoted script string.
     */
    private void evaluateAssistantJs(String message) {
        if (isBloomPlayerPage() && hasWebView() && getActivity() != null) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String escaped = message.replace("\"", "\\\"");
                    getWebView().runJavaScript("window.postMessage(\"" + escaped + "\", \"*\")");
                }
            });
        }
    }

    /**
     * Colour for the key in the current theme, or the default when the theme does not set one.
     */
    private String themeColor(String key, String defaultColor) {
        String color = getAppSession().getThemeColors().get(key, getAppSession().getTheme());
        if (StringUtils.isNotEmpty(color)) {
            return color;
        }
        return defaultColor;
    }

    /**
     * Puts the audio reference block right after the opening body tag; quoteReplacement keeps any
     * $ and backslashes in the text literal. HTML without a body tag gets the block in front.
     */
    private String insertAudioReference(String html, Bible book, Publication element, Chapter page) {
        String referenceText = audioReference(book, element, page);
        if (StringUtils.isNotEmpty(referenceText)) {
            String block = "<div class=\"audio-only-reference\" style=\"text-align:center; font-weight:bold; margin-top:1em; margin-bottom:0.75em;\">"
                    + referenceText + "</div>";
            Matcher matcher = Pattern.compile("<body.*?>", Pattern.CASE_INSENSITIVE).matcher(html);
            StringBuffer buffer = new StringBuffer(html.length() + block.length());
            if (matcher.find()) {
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(matcher.group(0) + "\n" + block));
                matcher.appendTail(buffer);
                return buffer.toString();
            }
            html = block + html;
        }
        return html;
    }

    /**
     * Decides whether to render now. It returns false while this chapter is being fetched from the
     * platform, or, in verse-by-verse layout, while a matching chapter of another collection is;
     * the page is drawn again when the chapter arrives. Otherwise the display chapter is prepared
     * before returning true.
     */
    private boolean canDisplayPage(Bible book, PageInfo info) {
        if (info.displayChapter != null && requestChapterFromPlatform(book, info.element, info.displayChapter)) {
            return false;
        }
        if (info.chapter != null && requestFromOtherCollections(info.element, info.chapter, info.sectionIndex)) {
            return false;
        }
        if (info.displayChapter != null) {
            getPageFactory().prepareChapter(book, info.element, info.displayChapter);
        }
        return true;
    }

    /**
     * Back to the theme's normal answer colours, white on silver by default.
     */
    private void resetAnswerColor(int index) {
        changeAnswerColor2(index, themeColor("QuizAnswerTextColor", "white"), themeColor("QuizAnswerBackgroundColor", "silver"));
    }

    /**
     * Question at the current index. Index 0 is moved to 1 first, so this call leaves the intro
     * state, and isQuizIntro has to be checked before it.
     */
    private Question currentQuestion() {
        Quiz quiz = currentElement().getQuiz();
        if (quizQuestionIndex == 0) {
            quizQuestionIndex = 1;
        }
        return quiz.getQuestion(quizQuestionIndex);
    }

    private boolean isAssistantChatOpen() {
        AudioPlayerFragment parent = parentReaderFragment();
        return parent != null && parent.isAssistantChatOpen();
    }

    private void recordAnswerTime(Question question, long elapsed) {
        currentElement().getQuiz().recordAnswerTime(question, elapsed);
    }

    /**
     * Applies the session's font size only when it differs from the one shown.
     */
    private void updateFontSize() {
        AppSession session = getAppSession();
        if (session != null) {
            int fontSize = session.getFontSize();
            if (fontSizePx != fontSize) {
                changeFontSize(fontSize);
            }
        }
    }

    /**
     * The page names its answers answer-0, answer-1 and so on.
     */
    private void changeAnswerColor2(int index, String textColor, String backgroundColor) {
        String answerId = "answer-" + index;
        runJs("changeAnswerColor('" + answerId + "', '" + textColor + "', '" + backgroundColor + "')");
    }

    /**
     * Describes where the page is scrolled, for saving and for moving another pane along. It
     * returns null until positions have been collected and settled. At the top only the edge flags
     * are set. Otherwise it finds the first verse below the view top (with 10 px slack), the
     * element before it, and how far, in percent, the view top sits above that verse. Example:
     * scrollY 600 at scale 2 gives y 300; a previous element at 250 and a verse at 330 give a gap
     * of 80 and a percent of (330 - 300) * 100 / 80 = 37.
     */
    private ScrollPosition currentScrollPosition() {
        float scale = pageScale;
        PositionedWord previous = null;
        if (scale > 0.0F && versePositions != null && !scrollDirty) {
            ScrollPosition position = new ScrollPosition();
            boolean webViewShown = hasWebView();
            boolean atBottom;
            if (webViewShown && getWebView() instanceof View) {
                atBottom = !((View) getWebView()).canScrollVertically(1);
            } else {
                atBottom = false;
            }
            if (scrollY > 0) {
                position.setAtTop(false);
                position.setAtBottom(atBottom);
                int y = (int) (scrollY / pageScale);
                for (PositionedWord word : versePositions) {
                    // Elements above the top, and elements that are not verses, are skipped but
                    // kept as the previous element.
                    if (word.getPosition() <= y - 10 || !StringUtils.isVerseId(word.getWord())) {
                        previous = word;
                        continue;
                    }
                    position.setVerseId(word.getWord());
                    if (previous != null) {
                        position.setPreviousVerseId(previous.getWord());
                        int gap = word.getPosition() - previous.getPosition();
                        if (gap != 0) {
                            position.setPercent((word.getPosition() - y) * 100 / gap);
                            return position;
                        }
                    }
                    // Without a previous element, or with a zero gap, only the verse is kept and
                    // the percent stays unset.
                    break;
                }
                return position;
            }
            position.setAtTop(true);
            position.setAtBottom(atBottom);
            return position;
        }
        return null;
    }

    /**
     * True for audio-only books in landscape, where the picture stands beside the text.
     */
    private boolean isSideBySideImage() {
        return isLandscape() && Publication.isAudioOnly(currentElement());
    }

    /**
     * Right and wrong answers get the theme's colours, green and red by default.
     */
    private void markAnswer(int index, boolean correct) {
        String textColor;
        String backgroundColor;
        if (correct) {
            textColor = themeColor("QuizRightAnswerTextColor", "white");
            backgroundColor = themeColor("QuizRightAnswerBackgroundColor", "green");
        } else {
            textColor = themeColor("QuizWrongAnswerTextColor", "white");
            backgroundColor = themeColor("QuizWrongAnswerBackgroundColor", "red");
        }
        changeAnswerColor2(index, textColor, backgroundColor);
    }

    /**
     * Works out what to show. On the book tab (section 0) it is the current chapter. On another
     * tab, the assistant gets its intro with no publication, and other sections take the section
     * context; the page is cleared when that context has no publication or no chapter. A
     * publication with no chapter but with an introduction displays the introduction.
     */
    private PageInfo createPageInfo(Publication element) {
        int sectionIndex = getSectionIndex(getPaneIndex());
        Chapter page;
        boolean clear;
        boolean assistant;
        if (sectionIndex > 0) {
            Pane section = getScripture().getPane(sectionIndex);
            clear = true;
            if (section != null && section.getType() == PaneType.ASSISTANT) {
                element = null;
                page = null;
                clear = false;
                assistant = true;
            } else {
                PageContext context = currentPageContext();
                Publication contextElement = context.getElement();
                page = context.getChapter();
                if (contextElement != null && page != null) {
                    clear = false;
                }
                element = contextElement;
                assistant = false;
            }
        } else {
            page = currentPage;
            clear = false;
            assistant = false;
        }
        Chapter displayChapter = introChapterFor(element, page);
        return new PageInfo(element, page, displayChapter, sectionIndex, clear, assistant);
    }

    /**
     * Styles the viewer button from the pane's style (ui.pane1.name or ui.pane2.name). It takes
     * the text style, a background colour that falls back to the page background, rounded corners
     * and a 1 dp border.
     */
    private void styleViewButton() {
        if (viewButton != null) {
            String styleName;
            if (getPaneIndex() == 0) {
                styleName = "ui.pane1.name";
            } else {
                styleName = "ui.pane2.name";
            }
            applyTextStyleWithContext(getScripture(), viewButton, styleName, getActivity());
            int backgroundColor = BitmapUtil.parseColor(getAppSession().getStyleProperty(styleName, "background-color"), getBackgroundColor());
            int borderColor = BitmapUtil.parseColor(getAppSession().getStyleProperty(styleName, "border-color"), -3355444);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(backgroundColor);
            drawable.setCornerRadius(6.0F);
            drawable.setStroke(dpToPx(1), borderColor);
            setViewBackground(viewButton, drawable);
        }
    }

    /**
     * Export builder from the content manager; preview options are set only in preview mode.
     */
    private ExportBuilder prepareExportBuilder() {
        ExportBuilder builder = getPageFactory().getExportBuilder();
        if (isPreviewMode()) {
            builder.setPreviewOptions(getPreviewOptions());
        }
        return builder;
    }

    private boolean isHtmlBook() {
        Publication element = currentPageContext().getElement();
        return element != null && element.isHtmlBook();
    }

    private void updateImageLayout(ImageView view, Drawable drawable) {
        view.setLayoutParams(imageLayoutParams(drawable));
    }

    /**
     * HTML of a chapter. The reader's current chapter is marked as shown, except in Bloom books.
     * The audio tracker follows the chapter, and annotations are loaded only when the chapter has
     * none loaded. The builder is kept in exportBuilder because sharing and text on image use it
     * later, and the audio reference is added last.
     */
    private String chapterHtml(Publication element, Chapter page, Bible book) {
        if (page == getScripture().getCurrentPage() && !Publication.isBloom(element)) {
            onCurrentChapterShown();
        }
        getAudioTracker().setCurrentChapter(element, page);
        if (!page.hasAnnotationsLoaded()) {
            page.setAnnotations(new AnnotationStorage(getApp(), getScripture()).loadAnnotations(book, element, page));
        }
        exportBuilder = prepareExportBuilder();
        return insertAudioReference(exportBuilder.getChapterHtml(book, element, page), book, element, page);
    }

    /**
     * Long-press selection is off without a book, when the catalog does not allow it, or in a
     * quiz.
     */
    private boolean isLongPressDisabled() {
        Bible book = currentBook();
        return book == null || !book.getCatalog().isEnabled("bc-allow-long-press-select") || Publication.isQuiz(currentElement());
    }

    /**
     * Removes the chapter's highlights on the selected elements, and their marks on the page. It
     * returns the removed annotations, empty without a chapter, for the caller to delete or
     * replace.
     */
    private AnnotationList removeSelectedHighlights() {
        AnnotationList removed = new AnnotationList();
        Chapter page = currentPage;
        if (page != null) {
            removed = page.removeHighlights(selectedElements);
            for (SelectedElement element : selectedElements) {
                runJs("removeHighlightingFromElements('" + element.getId() + "');");
            }
        }
        return removed;
    }

    /**
     * The header score is updated only after a correct answer.
     */
    private void setQuestionStatus(Question question, boolean correct) {
        String status = correct ? "correct" : "incorrect";
        runJs("setQuizQuestionStatus(" + question.getNumber() + ", '" + status + "')");
        if (correct) {
            runJs("setQuizHeaderScore(" + currentElement().getQuiz().getScore() + ")");
        }
    }

    private void clearWebView() {
        if (hasWebView()) {
            getWebView().clear();
        }
    }

    /**
     * Introduction HTML; the audio tracker follows the introduction.
     */
    private String introHtml(Publication element, Bible book) {
        getAudioTracker().setCurrentChapter(element, element.getIntroduction());
        exportBuilder = prepareExportBuilder();
        return exportBuilder.getIntroHtml(book, element);
    }

    private boolean isPinchZoomEnabled() {
        return isFeatureEnabled("pinch-zoom");
    }

    /**
     * One timer tick. While the same question is unanswered, it updates the bar with the percent
     * used and the seconds left; when time is up it records the timeout and stops. Example: a 30 s
     * limit after 12 s gives 12000 * 100 / 30000 = 40 percent and 18.0 s left. Any other state
     * stops the timer.
     */
    private void updateQuizTimer() {
        Question question = currentQuestion();
        // The index check stops a tick left over from an earlier question.
        if (quizTimerRunning && question != null && !question.isAnswered() && quizQuestionIndex == quizStartIndex && quizDurationMs > 0L) {
            long elapsed = System.currentTimeMillis() - quizStartTime;
            long remaining = Math.max(0L, quizDurationMs - elapsed);
            runJs("setQuizTimingProgress(" + (int) Math.min(100L, elapsed * 100L / quizDurationMs) + ", " + remaining / 1000.0 + ")");
            if (elapsed >= quizDurationMs) {
                onQuizTimeout();
                stopQuizTimer();
                return;
            }
            getMainView().postDelayed(quizTimerTask, 100L);
            return;
        }
        stopQuizTimer();
    }

    /**
     * Quiz page HTML. The quiz flags are reset and the stored quiz state loaded first. A locked
     * quiz shows a keypad for a code lock (which also blocks double tap), a locked page for an
     * after lock, and an empty page for other locks. An unlocked quiz shows its score when
     * completed, its intro at the start, and the current question otherwise. quizActive is set
     * only when there is a question to time and answer.
     */
    private String quizHtml(Publication element) {
        Quiz quiz = element.getQuiz();
        QuizPageRenderer renderer = getPageFactory().getQuizRenderer(currentBook(), element);
        quizActive = false;
        codeQuizFlag = false;
        Log.d("AB-Quiz", "Get HTML for Quiz " + element.getId());
        quizStore().load();
        boolean unlocked = getScripture().isPublicationAccessible(currentBook(), element);
        String html;
        if (!unlocked) {
            switch (quiz.getLockType()) {
                case CODE:
                    html = renderer.buildKeypadPage();
                    codeQuizFlag = true;
                    allowNext = false;
                    break;
                case AFTER:
                    html = renderer.buildLockedPage(currentBook(), element);
                    break;
                default:
                    html = "";
                    break;
            }
        } else {
            html = "";
        }
        if (unlocked) {
            if (quiz.isCompleted()) {
                String resultsHtml = renderer.buildScorePage();
                allowNext = true;
                return resultsHtml;
            }
            if (isQuizIntro(quiz)) {
                String introHtml = renderer.buildIntroPage();
                allowNext = true;
                return introHtml;
            }
            Question question = currentQuestion();
            String questionHtml = renderer.buildQuestionPage(question);
            quizActive = question != null;
            allowNext = true;
            return questionHtml;
        }
        return html;
    }

    private boolean canPlayVideoInline() {
        return true;
    }

    /**
     * Removes the picture, with its frame when it has one, and forgets both picture views.
     */
    private void removeImage(LinearLayout layout) {
        if (layout != null) {
            FrameLayout container = imageContainer;
            if (container != null) {
                layout.removeView(container);
                imageContainer = null;
            } else {
                KenBurnsImageView kenBurns = kenBurnsImage;
                if (kenBurns != null) {
                    layout.removeView(kenBurns);
                }
                TappableImageView image = imageView;
                if (image != null) {
                    layout.removeView(image);
                }
            }
        }
        kenBurnsImage = null;
        imageView = null;
    }

    /**
     * Starts a fresh heading list and asks the page for the top and bottom of each heading s1, s2
     * and so on, stopping at the first id not found. The values come back through
     * addSectionHeadingPosition.
     */
    private void collectSectionPositions() {
        sectionPositions = new PositionedWordList();
        runJs("(function getSectionHeadingPositions() { var i = 1; var el = document.getElementById('s' + i); var yTop = 0; var yBottom = 0; while (el) {  var rect = el.getBoundingClientRect();  if (rect) {    yTop    = rect.top + window.pageYOffset;    yBottom = rect.bottom + window.pageYOffset;    JsInterface.addSectionHeadingPosition('s' + i, yTop, yBottom);   }  i++;  el = document.getElementById('s' + i); } })()");
        needsPositionRefresh = false;
    }

    private void setContentOrientation(LinearLayout layout) {
        if (layout != null) {
            // 1 and 0 are the LinearLayout vertical and horizontal orientations; gravity 16
            // centers the row's children vertically.
            layout.setOrientation(!isSideBySideImage() ? 1 : 0);
            layout.setGravity(isSideBySideImage() ? 16 : 0);
        }
    }

    /**
     * Quiz, introduction or chapter HTML, or empty when there is no chapter and no introduction.
     */
    private String pageHtml(Bible book, PageInfo info) {
        if (Publication.isQuiz(info.element)) {
            return quizHtml(info.element);
        }
        if (info.element.hasIntroduction() && info.chapter == null) {
            return introHtml(info.element, book);
        }
        if (info.chapter != null) {
            return chapterHtml(info.element, info.chapter, book);
        }
        return "";
    }

    /**
     * Removing the content views also releases the web view; the viewer button sits on the frame
     * and is removed separately.
     */
    private void clearViews(ViewGroup frame, ViewGroup content) {
        if (content != null) {
            content.removeAllViews();
            releaseWebView();
        }
        if (frame != null) {
            TextView button = viewButton;
            if (button != null) {
                frame.removeView(button);
            }
        }
    }

    /**
     * Sizes the picture frame and its picture again after a layout change, keeping a 12 dp
     * padding.
     */
    private void updateFramedImageLayout(Drawable drawable) {
        int padding = dpToPx(12);
        LinearLayout.LayoutParams params = imageLayoutParams(drawable);
        imageContainer.setLayoutParams(framedLayoutParams(params, padding));
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(-1, frameHeight(params));
        imageParams.gravity = 17;
        getImageView().setLayoutParams(imageParams);
        imageContainer.requestLayout();
    }

    /**
     * Size of a picture above story text, limited to a share of the view height
     * (story-image-max-height, 45% by default). A picture that fits at full width gets width -1
     * and height -2 (match parent and wrap content); a taller one is narrowed to fit the limit.
     * Example: a 1080 x 1920 view gives a limit of 864. A 600 x 800 picture would be 1440 tall at
     * full width, so it gets width 864 / 1.333 = 648 and height 864.
     */
    private Rect storyImageRect(Drawable drawable) {
        int width = getViewWidth();
        int maxHeight = (int) (getViewHeight() * storyImageMaxHeight() / 100.0);
        double ratio = (double) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        int rectWidth;
        if ((int) (width * ratio) > maxHeight) {
            rectWidth = (int) (maxHeight / ratio);
        } else {
            rectWidth = -1;
            maxHeight = -2;
        }
        return new Rect(0, 0, rectWidth, maxHeight);
    }

    /**
     * True when this pane shows the reader's current page. The first pane compares its chapter
     * with the reader's, and an introduction matches an introduction or no current chapter. The
     * second pane needs the same publication as the reader's second element, and then compares
     * chapter numbers.
     */
    private boolean isFirstPageLoad() {
        ScriptureReader scripture = getScripture();
        if (scripture != null) {
            int pane = getPaneIndex();
            if (pane == 0) {
                Publication element = currentElement();
                if (element != null && element.hasIntroduction()) {
                    Chapter page = currentPage;
                    if (page == null || page.isIntroduction()) {
                        return !scripture.hasCurrentPage() || scripture.getCurrentPage().isIntroduction();
                    }
                }
                if (element != null) {
                    return currentPage == scripture.getCurrentPage();
                }
            } else if (pane == 1) {
                Publication element = currentElement();
                Publication otherElement = scripture.getSecondaryElement();
                if (element != null && otherElement != null && element.getId().equals(otherElement.getId())) {
                    Chapter page = currentPage;
                    if (page == null || page.isIntroduction()) {
                        return !scripture.hasCurrentPage() || scripture.getCurrentPage().isIntroduction();
                    }
                    if (scripture.hasCurrentPage()) {
                        return currentPage.getNumber() == scripture.getCurrentPage().getNumber();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shows what PageInfo chose. Any pane not on the assistant tab hides the assistant. A cleared
     * page empties the web view, and the assistant shows its intro. In the chapter-only layout
     * only the audio chapter is set.
     */
    private void displayPage(Bible book, PageInfo info) {
        if (!info.assistant) {
            setAssistantVisible(false);
        }
        if (info.clear) {
            clearWebView();
            return;
        }
        if (info.assistant) {
            showAssistantIntro();
            return;
        }
        if (!isChapterOnlyLayout()) {
            renderPage(book, info);
            return;
        }
        setAudioChapter(info);
    }

    /**
     * Starts a fresh collection of element positions in the page. pageScale is taken now, and
     * scrollDirty stays true until finishedUpdatingVersePositions, so positions are not used
     * half-built. With legacy web settings each div is reported on its own and the end is
     * signalled after; otherwise all positions come at once as a JSON array.
     */
    private void collectVersePositions() {
        if (hasWebView() && getWebView().isReady()) {
            pageScale = getWebView().getScale();
            versePositions = new PositionedWordList();
            scrollDirty = true;
            positionsStale = false;
            runJs(getAppSession().getPlatform().getWebSettings().isLegacy()
                    ? new StringBuilder()
                    .append("(function getVersePositions() { var nodes = document.getElementsByTagName('div'); var yTop = 0; var yBottom = 0; var jsonData = [];var i; for (i = 0; i < nodes.length; i++) {   var id = nodes[i].id;   if (id != '') {     var rect = nodes[i].getBoundingClientRect();     if (rect) {      yTop    = rect.top + window.pageYOffset;       yBottom = rect.bottom + window.pageYOffset; ")
                    .append("       JsInterface.addVersePosition(id, yTop, yBottom);        }     }   }   JsInterface.finishedUpdatingVersePositions(); })()")
                    .toString()
                    : new StringBuilder()
                    .append("(function getVersePositions() { var nodes = document.getElementsByTagName('div'); var yTop = 0; var yBottom = 0; var jsonData = [];var i; for (i = 0; i < nodes.length; i++) {   var id = nodes[i].id;   if (id != '') {     var rect = nodes[i].getBoundingClientRect();     if (rect) {      yTop    = rect.top + window.pageYOffset;       yBottom = rect.bottom + window.pageYOffset; ")
                    .append("         var item = {};         item[\"id\"] = id;         item[\"top\"] = yTop;         item[\"bottom\"] = yBottom;         jsonData.push(item);       }     }   }   JsInterface.addVersePositions(JSON.stringify(jsonData)); })()")
                    .toString());
        }
    }

    /**
     * Name under which the page's script reaches this fragment: ParentProxy in the Bloom player,
     * JsInterface elsewhere.
     */
    private String jsInterfaceName() {
        if (isBloomPlayerPage()) {
            return "ParentProxy";
        }
        return "JsInterface";
    }

    /**
     * Picture books in landscape show only the picture, without text.
     */
    private boolean isChapterOnlyLayout() {
        return isLandscape() && Publication.isPictureBook(currentElement());
    }

    /**
     * Renders a page. The quiz timer of the previous page is stopped and the toolbar refreshed.
     * The session font size is recorded as the one shown before the HTML loads.
     */
    private void renderPage(Bible book, PageInfo info) {
        stopQuizTimer();
        updateToolbar();
        String html = pageHtml(book, info);
        fontSizePx = getAppSession().getFontSize();
        loadHtml(info.element, html);
        notifyParentPageDisplayed();
        onPageRendered(info.chapter, html);
    }

    private void setContentBackground(int color) {
        View view = (LinearLayout) rootView.findViewById(IdRes.page_content);
        if (view != null) {
            view.setBackgroundColor(color);
        }
    }

    /**
     * Side pictures keep their aspect (FIT_CENTER); others stretch to the size computed for them
     * (FIT_XY).
     */
    private TappableImageView createImageView(Drawable drawable) {
        TappableImageView view = new TappableImageView(getActivity(), null);
        updateImageLayout(view, drawable);
        view.setAdjustViewBounds(true);
        view.setScaleType(isSideBySideImage() ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
        view.setOnScreenTapListener(tapListener);
        view.setImageDrawable(drawable);
        view.requestLayout();
        return view;
    }

    /**
     * Layout size of the picture in three modes. Side-by-side pictures use computeImageRect with
     * margins. Story pictures use storyImageRect and are centered. Chapter-only pictures are
     * fitted into the view, less the toolbar when shown. Example for chapter-only: a 1920 x 1080
     * view, no toolbar and a 4:3 picture give 1440 wide at full height, which fits, so each side
     * margin is (1920 - 1440) / 2 = 240.
     */
    private LinearLayout.LayoutParams imageLayoutParams(Drawable drawable) {
        if (isSideBySideImage()) {
            Rect rect = computeImageRect(drawable);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(rect.width(), rect.height());
            params.setMargins(dpToPx(16), dpToPx(12), dpToPx(12), dpToPx(12));
            return params;
        }
        if (!isChapterOnlyLayout()) {
            Rect rect = storyImageRect(drawable);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(rect.width(), rect.height());
            int margin;
            // Width -1 fills the view, so only a small side margin is set; otherwise the margins
            // center the picture.
            if (rect.width() == -1) {
                margin = 4;
            } else {
                margin = (getViewWidth() - rect.width()) / 2;
            }
            params.setMargins(margin, currentElement().hasHeaderSpace() ? imageMarginPx() : dpToPx(4), margin, 8);
            return params;
        }
        int height = getViewHeight();
        int width = getViewWidth();
        updateDimensions();
        if (isToolbarShown()) {
            height -= getMenuBackground();
        }
        float ratio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
        int scaledWidth = (int) (height * ratio);
        int margin;
        if (scaledWidth > width) {
            height = (int) (width / ratio);
            margin = 0;
        } else {
            margin = (width - scaledWidth) / 2;
            width = scaledWidth;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(margin, 4, margin, 4);
        return params;
    }

    /**
     * Tells a parent player fragment that the page is shown.
     */
    private void notifyParentPageDisplayed() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof AudioPlayerFragment) {
            ((AudioPlayerFragment) parentFragment).onPageDisplayed();
        }
    }

    /**
     * Asks the AI manager for script that shows a reply chunk in the page, and runs it; nothing
     * runs without a manager or without script.
     */
    private void runAssistantScript(String response) {
        Log.d("AB-Assistant", response.replace('\n', 'X'));
        BaseAIManager manager = getAIManager();
        String javaScriptToRunInViewer;
        if (manager != null) {
            javaScriptToRunInViewer = manager.getJavaScriptToRunInViewer(response);
        } else {
            javaScriptToRunInViewer = "";
        }
        if (StringUtils.isNotEmpty(javaScriptToRunInViewer)) {
            ContentWebView view = getWebView();
            if (view != null) {
                view.runJavaScript(javaScriptToRunInViewer);
            }
        }
    }

    private Object createJsInterface() {
        return ((ReaderJsInterfaceBuilder) getApp().createJsInterface()).build(getActivity(), this);
    }

    /**
     * Layout of a frame around a picture. The size grows by the padding on each side and the
     * margins shrink by it, not below 0, so the picture keeps its place. Example: 300 x 200 with
     * margins of 16 and padding 12 becomes 324 x 224 with margins of 4. Sizes of 0 or below (match
     * parent, wrap content) pass unchanged.
     */
    private LinearLayout.LayoutParams framedLayoutParams(LinearLayout.LayoutParams params, int padding) {
        int width = params.width;
        int height = params.height;
        int framedWidth = width > 0 ? width + padding * 2 : width;
        int framedHeight = height > 0 ? height + padding * 2 : height;
        LinearLayout.LayoutParams framed = new LinearLayout.LayoutParams(framedWidth, framedHeight);
        framed.setMargins(Math.max(0, params.leftMargin - padding), Math.max(0, params.topMargin - padding),
                Math.max(0, params.rightMargin - padding), Math.max(0, params.bottomMargin - padding));
        return framed;
    }

    private boolean isBloomPlayerPage() {
        Publication element = currentPageContext().getElement();
        return element != null && element.isBloomPlayerBook();
    }

    /**
     * In verse-by-verse layout a chapter is shown together with the same chapter of each other
     * collection, so each of those is requested from the platform too. Linked publications are
     * matched through their main publication. It returns true while any such chapter is being
     * fetched.
     */
    private boolean requestFromOtherCollections(Publication element, Chapter page, int sectionIndex) {
        if (getScripture().getLayoutMode() == DataSource.VERSE_BY_VERSE && element != null && page != null) {
            Publication mainElement;
            if (element.isLinked()) {
                mainElement = getScripture().findMainPublication(element);
            } else {
                mainElement = element;
            }
            int number = page.getNumber();
            if (mainElement != null) {
                element = mainElement;
            }
            for (Bible book : getScripture().getBibles()) {
                if (book != currentBook()) {
                    Publication otherElement = book.getBook(element.getId());
                    if (requestChapterFromPlatform(book, otherElement, otherElement != null ? otherElement.getChapter(number) : null)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void onPageRendered(Chapter page, String html) {}

    private KenBurnsImageView createKenBurnsImage(Drawable drawable) {
        KenBurnsImageView view = new KenBurnsImageView(getActivity());
        updateImageLayout(view, drawable);
        view.setOnScreenTapListener(tapListener);
        view.resume();
        view.setImageDrawable(drawable);
        view.requestLayout();
        return view;
    }

    /**
     * Style context of the chapter in this pane, or null without a chapter; the link handlers use
     * it without a check.
     */
    private StyleContext currentChapterContent() {
        PageContext context = currentPageContext();
        if (context.hasChapter()) {
            return context.getChapter().getStyleContext();
        }
        return null;
    }

    private boolean hasPendingScroll() {
        return StringUtils.isNotEmpty(pendingScrollId);
    }

    /**
     * Fetches a chapter from the platform once and holds back rendering until it comes. A first
     * call sets pendingChapterKey and starts the request, and notifyChapterReady later moves the
     * key to loadedChapterKey and refreshes. On that refresh a chapter that is now loaded skips
     * this check. One still not loaded has its key consumed and returns false, so the page is
     * drawn with what there is instead of being requested again. While a key is pending, calls
     * return true.
     */
    private boolean requestChapterFromPlatform(Bible book, Publication element, Chapter page) {
        boolean requested = false;
        if (page != null && !page.isLoaded() && getPageFactory().isPlatformChapter(book, element, page)) {
            String chapterKey = getPageFactory().getChapterKey(book, element, page);
            boolean isCurrent = isFirstPageLoad() && page == getScripture().getCurrentPage();
            if (chapterKey.equals(loadedChapterKey)) {
                loadedChapterKey = null;
            } else if (!chapterKey.equals(pendingChapterKey)) {
                pendingChapterKey = chapterKey;
                Log.i("AB-Platform", "Requesting chapter from Platform: " + chapterKey);
                if (isCurrent) {
                    onCurrentChapterShown();
                }
                requested = getPageFactory().requestChapter(book, element, page, new ChapterRequestCallback(this, chapterKey));
            }
            if (!requested) {
                return chapterKey.equals(pendingChapterKey);
            }
        }
        return requested;
    }

    /**
     * Runs script from an assistant reply on the UI thread. The calling thread is kept, so the
     * script is dropped when a newer request has replaced it. The web view is read only when the
     * post runs, because it may have been released by then.
     */
    private void runJsOnUi(String script) {
        Thread request = Thread.currentThread();
        getMainView().post(new Runnable() {
            @Override
            public void run() {
                if (isReplaced(request)) {
                    return;
                }
                synchronized (this) {
                    ContentWebView view = getWebView();
                    if (view != null) {
                        view.runJavaScript(script);
                    }
                }
            }
        });
    }

    /**
     * Wraps a picture in a shadow frame with 12 dp padding and a 10 dp shadow; the picture is
     * centered in it.
     */
    private FrameLayout createImageFrame(ImageView view, Drawable drawable) {
        int padding = dpToPx(12);
        int shadowRadius = dpToPx(10);
        LinearLayout.LayoutParams params = imageLayoutParams(drawable);
        ShadowFrameLayout frame = new ShadowFrameLayout(getActivity(), padding, shadowRadius);
        frame.setLayoutParams(framedLayoutParams(params, padding));
        frame.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(-1, frameHeight(params));
        imageParams.gravity = 17;
        view.setLayoutParams(imageParams);
        frame.addView(view);
        return frame;
    }

    /**
     * 0, an unset property, means 45 percent of the view height.
     */
    private int storyImageMaxHeight() {
        int maxHeight = currentElement().getProperties().getInt("story-image-max-height");
        return maxHeight == 0 ? 45 : maxHeight;
    }

    /**
     * Like runJsOnUi, but for a reply chunk that runAssistantScript turns into script.
     */
    private void appendAssistantText(String text) {
        Thread request = Thread.currentThread();
        getMainView().post(new Runnable() {
            @Override
            public void run() {
                if (isReplaced(request)) {
                    return;
                }
                synchronized (this) {
                    runAssistantScript(text);
                }
            }
        });
    }

    /**
     * Unmarks each selected element on the page; the list itself is kept.
     */
    private void deselectAll() {
        SelectedElementList elements = selectedElements;
        if (elements != null) {
            for (SelectedElement element : elements) {
                runJs("deselectElements('" + element.getId() + "');");
            }
        }
    }

    /**
     * Id of the first element at or below the view top, with 10 px slack, taken from settled
     * positions only; exact is passed on to the position list.
     */
    private String positionIdAtScroll(boolean exact) {
        float scale = pageScale;
        if (scale > 0.0F) {
            PositionedWordList positions = versePositions;
            if (positions != null && !scrollDirty) {
                return positions.findWordAfter((int) (scrollY / scale) - 10, exact);
            }
        }
        return null;
    }

    /**
     * Applies a saved scroll position when allowed. While positions are still being collected the
     * scroll does nothing and the position is kept, and finishedUpdatingVersePositions calls this
     * again.
     */
    private void restorePosition() {
        if (canRestorePosition()) {
            scrollToPosition(pendingScrollPosition, false);
            if (!scrollDirty) {
                pendingScrollPosition = null;
            }
        }
    }

    /**
     * Marks the reading plan's current item done once the reader scrolls to its progress block on
     * the item's last chapter. An item ending at chapter 3 read on chapter 2 is not at its last
     * chapter, while an item without a reference always is. The block's top is looked up under the
     * id plan-progress in the verse positions, scaled to view pixels, and compared with the scroll
     * offset plus the visible height.
     */
    private void checkPlanProgress() {
        if (getScripture().hasActivePlan()) {
            PlanProgress progress = getScripture().getPlanProgress();
            PlanItem item = progress.getCurrentItem();
            boolean atLastChapter;
            if (item.hasReference()) {
                Reference reference = item.getReference();
                int chapter = currentChapterNumber();
                atLastChapter = !(reference.hasEndChapter() && chapter < reference.getEndChapter());
            } else {
                atLastChapter = true;
            }
            if (!progress.getCurrentItem().isCompleted() && atLastChapter) {
                PositionedWordList positions = versePositions;
                if (positions != null && !scrollDirty) {
                    int planPosition = positions.indexOfWord("plan-progress");
                    if (planPosition > 0) {
                        int planY = (int) (planPosition * pageScale);
                        int visibleHeight = bottomInset();
                        if (lastScrollY + visibleHeight > planY) {
                            Log.i("ChapterFragment", "Plan item completed");
                            new PlanDatabase(getContext(), getScripture()).markCompleted(progress);
                        }
                    }
                }
            }
        }
    }

    /**
     * A missing chapter, on a publication with an introduction, stands for the introduction.
     */
    private Chapter introChapterFor(Publication element, Chapter page) {
        if (page == null && element != null && element.hasIntroduction()) {
            return element.getIntroduction();
        }
        return page;
    }

    private void resumeVideo() {
        evaluateAssistantJs("{\"messageType\":\"control\", \"resume\":true}");
    }

    private void disableScrollTracking() {
        scrollTrackingEnabled = false;
    }

    /**
     * The introduction counts as a page ahead of the chapters.
     */
    private int chapterCount(Publication element, List<Chapter> chapters) {
        int size = chapters.size();
        return element.hasIntroduction() ? size + 1 : size;
    }

    /**
     * Assistant tab page: the task list for the current reference, with the chat hidden.
     */
    private void showAssistantIntro() {
        AssistantPage builder = getPageFactory().getAssistantBuilder();
        builder.setLanguage(getAppSession().getLanguage().getCode());
        String html = builder.buildTasksPage(currentReference());
        setAssistantVisible(false);
        loadContent(null, html, false);
    }

    /**
     * Length in ms of one Ken Burns pass. It is the page's entry in the publication's audio
     * timings, else the chapter audio's length or its timing file's total, and 5000 ms when none
     * of these gives a value.
     */
    private long kenBurnsDuration(Chapter page) {
        if (Publication.hasAudioTimings(currentElement())) {
            MediaInfo audio = currentElement().getAudioFor(page);
            if (audio != null) {
                getAudioTracker().prepareTimings(currentElement(), page);
                AudioTiming timing = audio.getTimings();
                if (timing != null) {
                    int duration = timing.getDuration(page.getNumber());
                    if (duration > 0) {
                        return duration;
                    }
                }
            }
        } else {
            MediaInfo audio = page.getAudio();
            if (audio != null) {
                if (!audio.isTimed()) {
                    return audio.getDuration();
                }
                long duration = audio.getTimingFile().getTotalDuration();
                if (duration > 0L) {
                    return duration;
                }
            }
        }
        return 5000L;
    }

    /**
     * Opens an empty assistant chat for the current reference, clearing its history first.
     */
    private void showAssistantChat(String question) {
        BaseAIManager manager = getAIManager();
        if (manager != null) {
            manager.clearChatHistory("assistant-chat");
        }
        AssistantPage builder = getPageFactory().getAssistantBuilder();
        builder.setLanguage(getAppSession().getLanguage().getCode());
        String html = builder.buildReferencePage(currentReference(), question, "", false);
        setAssistantVisible(true);
        loadContent(null, html, false);
    }

    private int getPageIndex() {
        return pageIndex;
    }

    private void loadHtml(Publication element, String html) {
        loadContent(element, html, true);
    }

    private AudioPlayerFragment parentReaderFragment() {
        if (getParentFragment() instanceof AudioPlayerFragment) {
            return (AudioPlayerFragment) getParentFragment();
        }
        return null;
    }

    /**
     * Script is dropped when there is no web view.
     */
    private void runJs(String script) {
        if (hasWebView()) {
            getWebView().runJavaScript(script);
        }
    }

    /**
     * Loads a page. Bloom player books load the player around the book, and HTML books load the
     * book's start page; both hide the viewer button and reset the spacer. Full-screen pages load
     * the HTML with the button hidden, and other pages show the button as asked. Visibility 4
     * hides a view but keeps its space, and 0 shows it.
     */
    private void loadContent(Publication element, String html, boolean showViewButton) {
        if (hasWebView()) {
            ContentWebView view = getWebView();
            int visible = 0;
            view.setFullyZoomedOut(false);
            if (element != null && element.isBloomPlayerBook()) {
                View button = viewButton;
                if (button != null) {
                    button.setVisibility(4);
                }
                resetSpacer();
                view.loadUrl(bloomPlayerUrl(element));
                return;
            }
            if (element != null && element.isHtmlBook()) {
                View button = viewButton;
                if (button != null) {
                    button.setVisibility(4);
                }
                resetSpacer();
                view.loadUrl(bloomBookUrl(element));
                return;
            }
            if (element != null && element.isFullScreenPage()) {
                View button = viewButton;
                if (button != null) {
                    button.setVisibility(4);
                }
                view.loadHtml(html);
                return;
            }
            View button = viewButton;
            if (button != null) {
                button.setVisibility(!showViewButton ? 4 : visible);
            }
            view.loadHtml(html);
        }
    }

    /**
     * The menu host is made once and reused.
     */
    private ShareMenuHost createMenuHost() {
        if (contextMenu == null) {
            contextMenu = new ShareMenuHost((BaseActivity) getActivity(), getScripture());
        }
        return contextMenu;
    }

    /**
     * Saves one annotation with a reference for this chapter and tells the content manager that
     * annotations changed.
     */
    private void saveAnnotation(Annotation annotation) {
        AnnotationStorage saver = new AnnotationStorage(getApp(), getScripture());
        ensureAnnotationReference(annotation);
        saver.addAnnotation(currentBook(), currentElement(), findCurrentChapter(), annotation);
        getPageFactory().onAnnotationsChanged();
    }

    /**
     * Shows the page for the current state; every reload comes through here. Hidden text empties
     * the web view. Otherwise the chapter is found again and the picture replaced, or removed on
     * the assistant tab. The page is then drawn unless a chapter is still being fetched.
     */
    private void refreshPage() {
        Publication element = currentElement();
        Bible book = currentBook();
        if (isTextHidden()) {
            clearWebView();
            return;
        }
        if (element != null) {
            currentPage = findCurrentChapter();
            logDebug("displayPageInViewer: " + getPageTitle());
            PageInfo info = createPageInfo(element);
            if (info.assistant) {
                removeImage((LinearLayout) rootView.findViewById(IdRes.page_content));
            } else {
                loadTopImage();
            }
            if (canDisplayPage(book, info)) {
                displayPage(book, info);
            }
        }
    }

    private QuizDatabase quizStore() {
        return getApp().getQuizDatabase();
    }

    private void setAudioChapter(PageInfo info) {
        getAudioTracker().setCurrentChapter(info.element, info.displayChapter);
    }

    /**
     * Same as saveAnnotation, for a list.
     */
    private void saveAnnotations(AnnotationList annotations) {
        AnnotationStorage saver = new AnnotationStorage(getApp(), getScripture());
        ensureAnnotationReferences(annotations);
        saver.addAnnotations(currentBook(), currentElement(), findCurrentChapter(), annotations);
        getPageFactory().onAnnotationsChanged();
    }

    /**
     * Shows the explanation once the answer is settled, and does nothing once the reader has moved
     * to another question. A wrong answer first reveals the correct one: at once when quiz audio
     * is on, otherwise after 1 s.
     */
    private void afterAnswer(Question question, Answer answer) {
        if (question == currentQuestion()) {
            if (answer.isCorrect()) {
                showAnswerExplanation(question, answer);
                return;
            }
            int correctIndex = question.getCorrectAnswerIndex();
            if (correctIndex >= 0) {
                if (getAppSession().isQuizAudioEnabled()) {
                    markAnswer(correctIndex, true);
                    showAnswerExplanation(question, answer);
                    return;
                }
                getMainView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        markAnswer(correctIndex, true);
                        showAnswerExplanation(question, answer);
                    }
                }, 1000L);
            }
        }
    }

    /**
     * Time spent on the question, clamped between 0 and the limit; 0 when no timer runs.
     */
    private long elapsedQuizTime() {
        if (quizTimerRunning && quizStartTime > 0L) {
            long elapsed = System.currentTimeMillis() - quizStartTime;
            long duration = quizDurationMs;
            return Math.max(duration > 0L ? Math.min(elapsed, duration) : elapsed, 0L);
        }
        return 0L;
    }

    /**
     * Replaces the picture above or beside the text, removing the old one first. For a Ken Burns
     * page the settings learn the picture's size in px, and a panning view is used unless the mode
     * is none. Chapter-only pages get a black background. A load failure or a lack of memory is
     * logged and leaves no picture.
     */
    private void loadTopImage() {
        String path = topImagePath();
        LinearLayout layout = (LinearLayout) rootView.findViewById(IdRes.page_content);
        removeImage(layout);
        if (StringUtils.isNotEmpty(path)) {
            try {
                Drawable drawable = getImageLoader().loadDrawable(path);
                if (drawable != null) {
                    Chapter page = currentPageContext().getChapter();
                    if (page != null && page.hasKenBurns()) {
                        // Intrinsic size times density gives the pixel size that the pan settings
                        // work in.
                        float density = getResources().getDisplayMetrics().density;
                        int width = (int) (drawable.getIntrinsicWidth() * density);
                        int height = (int) (drawable.getIntrinsicHeight() * density);
                        page.getKenBurnsSettings().setImageWidth(width);
                        page.getKenBurnsSettings().setImageHeight(height);
                    }
                    if (page != null && page.hasKenBurns() && page.getKenBurnsSettings().getMode() != KenBurnsMode.NONE) {
                        kenBurnsImage = createKenBurnsImage(drawable);
                        addImage(layout, kenBurnsImage, drawable);
                        setupKenBurns(page);
                    } else {
                        imageView = createImageView(drawable);
                        addImage(layout, imageView, drawable);
                    }
                }
                int color;
                if (isChapterOnlyLayout()) {
                    color = -16777216;
                } else {
                    color = getBackgroundColor();
                }
                rootView.setBackgroundColor(color);
                layout.setBackgroundColor(color);
                return;
            } catch (IOException e) {
                Log.e("Images", "Failed to load top image: " + e.getMessage());
            } catch (OutOfMemoryError e) {
                Log.e("Images", "Out of memory error loading image '" + path + "'");
            }
            return;
        }
        removeImage(layout);
    }

    /**
     * Keeps the current position for restorePosition; when the position is unknown, an older one
     * stays in place.
     */
    private void savePosition() {
        ScrollPosition position = currentScrollPosition();
        if (position != null) {
            pendingScrollPosition = position;
        }
    }

    /**
     * After a timeout, shows the correct answer and moves on, unless the reader has already left
     * the question.
     */
    private void afterTimeout(Question question) {
        if (question == currentQuestion()) {
            int correctIndex = question.getCorrectAnswerIndex();
            if (correctIndex >= 0) {
                markAnswer(correctIndex, true);
            }
            advanceOrShowNext();
        }
    }

    /**
     * Reference for the assistant and for sharing: the selection when there is one, otherwise the
     * audio section or chapter shown.
     */
    private Reference currentReference() {
        if (hasSelection()) {
            return getSelectionReference();
        }
        Publication element = currentElement();
        Chapter page = findCurrentChapter();
        Bible book = currentBook();
        if (Publication.isAudioOnly(element) && page != null) {
            return referenceFor(element, page, book);
        }
        return new Reference(book.getId(), currentElementId(), currentChapterNumber());
    }

    /**
     * Arguments read back in onCreateView; each fragment takes the next fragment-id from UiUtils.
     */
    public static BookPageFragment newInstance(String bookId, String collectionId, int pageIndex, int paneIndex) {
        BookPageFragment fragment = new BookPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("fragment-id", UiUtils.nextFragmentId());
        bundle.putString("book-id", bookId);
        bundle.putString("book-collection-id", collectionId);
        bundle.putInt("page-index", pageIndex);
        bundle.putInt("pane-index", paneIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void deleteAnnotations(AnnotationList annotations) {
        new AnnotationStorage(getApp(), getScripture()).removeAnnotations(currentBook(), currentElement(), findCurrentChapter(), annotations);
        getPageFactory().onAnnotationsChanged();
    }

    /**
     * Explanation after an answer. With quiz audio and an explanation sound, the text shows
     * without Next and the next step follows the sound. With auto-advance the next question
     * follows a delay. Otherwise a Next button shows.
     */
    private void showAnswerExplanation(Question question, Answer answer) {
        Quiz quiz = currentElement().getQuiz();
        if (question == currentQuestion()) {
            String explanationAudio = question.getExplanationAudio(answer);
            if (getAppSession().isQuizAudioEnabled() && StringUtils.isNotEmpty(explanationAudio)) {
                showExplanation2(question, answer, false);
                playAudio(explanationAudio, new AudioPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(AudioPlayer player) {
                        advanceOrShowNext();
                    }
                });
                return;
            }
            if (quiz.getProperties().getBoolean("auto-advance")) {
                showExplanation2(question, answer, false);
                scheduleAutoAdvance();
                return;
            }
            showExplanation2(question, answer, true);
        }
    }

    /**
     * Assistant page actions: STOP ends the reply, button-ask opens the chat controls, and any
     * other action closes the assistant and shows the text again.
     */
    private void handleAssistantAction(String action) {
        if (action.equals("STOP")) { // the send button while a reply streams, as in the chat
            stopAssistant();
            return;
        }
        if (action.equals("button-ask")) {
            setAssistantVisible(true);
            runJsOnUi("showTaskChatControls();");
            return;
        }
        setAssistantVisible(false);
        showText();
    }

    /**
     * Stores the exact position id only when the page is scrolled below the top.
     */
    private void saveScrollState(Bundle bundle) {
        if (scrollY > 0) {
            String positionId = positionIdAtScroll(true);
            if (StringUtils.isNotEmpty(positionId)) {
                bundle.putString("state-current-position-id", positionId);
                logDebug("Save position: " + positionId);
            }
        }
    }

    /**
     * Runs when the web view has finished loading, and continues only for scripture pages that are
     * the reader's current page. The view resumes and the listener is told. The page then scrolls
     * to the restored position id, else to the reader's current verse, else to a saved scroll
     * position. A pending verse highlight colours that verse and fades it out once. Audio search
     * follows and, on an active question, its audio and timer.
     */
    private void onPageLoaded() {
        resetSpacer();
        Chapter page = currentPage;
        Log.i("App", "Page loaded: " + new Reference(collectionId, bookId, page != null ? page.getNumber() : 0).getReferenceString());
        if (!isBloomPlayerPage() && !isHtmlBook() && isFirstPageLoad()) {
            resumeWebView();
            pageLoadedListener.onPageLoaded();
            String positionId = savedPositionId;
            if (positionId == null) {
                positionId = getScripture().getCurrentVerse();
            }
            if (StringUtils.isNotEmpty(positionId)) {
                String elementId = verseElementId(positionId);
                logDebug("Scroll to verse: " + elementId);
                logDebug("Verse highlighting: " + StringUtils.booleanToString(getAppSession().isVerseHighlighting()));
                if (getAppSession().isVerseHighlighting()) {
                    String color = highlightColor();
                    highlightVerse(elementId, color, 1, true);
                    getAppSession().setVerseHighlighting(false);
                    if (StringUtils.isNotEmpty(color)) {
                        fadeElement(elementId, color, getAppSession().getHighlightFadeColor(), "");
                    }
                } else {
                    scrollToElement(elementId);
                }
            } else {
                restorePosition();
            }
            searchForAudio();
            if (Publication.isQuiz(currentElement()) && quizActive && !currentElement().getQuiz().isCompleted()) {
                playQuestionAudio();
                startQuizTimer();
            }
        }
    }

    /**
     * Sends a typed question to the assistant, stopping any running reply first. The question and
     * reference go into the chat history, with the content store's instructions when the provider
     * has no assistant id of its own. The page adds the question to an open chat or loads a new
     * chat page. Replies stream to the page chunk by chunk. Nothing is sent without a content
     * store and provider.
     */
    private void askAssistant(String question) {
        stopAssistant();
        setAssistantVisible(true);
        AIManager manager = getAIManager();
        if (manager != null) {
            ResponseListener listener = new ResponseListener() {
                @Override
                public void onFailure(String message) {
                    manager.resetPendingAssistantResponse("assistant-chat");
                    appendAssistantText(message);
                    runJsOnUi("hideCursor();");
                    Log.i("AB-Assistant", "Response Failure: " + message);
                }

                @Override
                public void onResponseError(String message) {
                    manager.resetPendingAssistantResponse("assistant-chat");
                    appendAssistantText("Error: " + message);
                    runJsOnUi("hideCursor();");
                    Log.i("AB-Assistant", "Response Error: " + message);
                }

                @Override
                public void onResponseSuccess(String response) {
                    // [DONE] ends a streamed reply and finalises the history entry; other chunks
                    // are added to it, and every chunk goes to the page.
                    if ("[DONE]".equals(response)) {
                        manager.finalizeAssistantResponse("assistant-chat", 20);
                    } else {
                        manager.appendAssistantResponse("assistant-chat", response);
                    }
                    appendAssistantText(response);
                }
            };
            AssistantSource config = getScripture().getContentStore();
            Reference reference = currentReference();
            AIProvider provider;
            if (config != null) {
                provider = config.getProvider();
            } else {
                provider = null;
            }
            String instructions = config != null && provider != null && !provider.hasAssistantId() ? config.getInstructions() : "";
            Messages messages = manager.addUserMessageToHistory("assistant-chat", buildAssistantQuestion(question, reference), instructions);
            ContentWebView view = getWebView();
            if (view != null) {
                if (isAssistantChatOpen()) {
                    view.runJavaScript("addChatQuestion(\"" + UiUtils.escapeJsString(question) + "\");");
                } else {
                    AssistantPage builder = getPageFactory().getAssistantBuilder();
                    builder.setLanguage(getAppSession().getLanguage().getCode());
                    view.loadHtml(builder.buildReferencePage(reference, question, "", false));
                }
            }
            if (config != null && provider != null) {
                manager.sendMessages(messages, listener, AssistantTask.defaultModel());
            }
        }
    }

    /**
     * Scrolls so an element is visible, collecting positions first when they are missing or stale.
     * The script looks for the id, else the id with a, then the parts named id+1, id+2 and so on.
     * It reports the top of the first part and the bottom of the last to scrollToYPos. A web view
     * that is not ready keeps the id and retries in 100 ms.
     */
    private void scrollToElement(String elementId) {
        if (hasWebView()) {
            if (getWebView().isReady()) {
                pageScale = getWebView().getScale();
                if (needsPositionRefresh || sectionPositions == null) {
                    collectSectionPositions();
                }
                if (versePositions == null || positionsStale) {
                    collectVersePositions();
                }
                runJs("(function scrollToElement(id) { var found = false; var i = 0; var el = document.getElementById(id); var yTop = 0; var yBottom = 0; if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  var rect = el.getBoundingClientRect();  if (rect) {    if (yTop == 0) { yTop = rect.top; }    yBottom = rect.bottom;    found = true;  }  i++;  el = document.getElementById(id + '+' + i); }if (found) {  yTop = yTop + window.pageYOffset;  yBottom = yBottom + window.pageYOffset;  JsInterface.scrollToYPos(yTop, yBottom); } })('"
                        + elementId + "')");
                pendingScrollId = null;
                return;
            }
            logDebug("Not ready to scroll yet");
            pendingScrollId = elementId;
            getMainView().postDelayed(scrollRetryTask, 100L);
        }
    }

    /**
     * Tracks scrolling: scrollY is kept up to date. When the reader touched the page within the
     * last second, the position is reported with offsets, range and height, and the reading plan
     * is checked.
     */
    private void onScrollChanged() {
        if (scrollTrackingEnabled) {
            if (versePositions == null || positionsStale) {
                collectVersePositions();
            }
            if (hasWebView()) {
                scrollY = getWebView().getScrollYPosition();
                if (isRecentTouch()) {
                    ScrollPosition position = currentScrollPosition();
                    if (position != null) {
                        position.setPreviousScrollY(lastScrollY);
                        lastScrollY = getWebView().getScrollYPosition();
                        position.setScrollY(lastScrollY);
                        position.setScrollRange(getWebView().getVerticalScrollRange());
                        position.setViewHeight(getWebView().getMeasuredHeight());
                        checkPlanProgress();
                        scrollListener.onScrollPositionChanged(position, collectionId);
                    }
                }
            }
        }
    }

    private String highlightColor() {
        return getAppSession().getStyleProperty("highlighting", "background-color");
    }

    /**
     * Runs an assistant task. Messages are built from the task and the reference. When the content
     * store keeps history, they become the chat history and replies are added to it. The task's
     * page loads at once, and the reply streams into it by the same chunk path as a chat.
     */
    private void runAssistantTask(AssistantTask task) {
        stopAssistant();
        boolean keepHistory = false;
        setAssistantVisible(false);
        AssistantSource config = getScripture().getContentStore();
        Reference reference = currentReference();
        Messages messages = getScripture().buildMessages(task, reference);
        AIManager manager = getAIManager();
        AIProvider provider = config != null ? config.getProvider() : null;
        if (config != null && config.keepsHistory() && manager != null) {
            keepHistory = true;
        }
        if (keepHistory) {
            manager.setChatHistory("assistant-chat", messages);
        }
        boolean useHistory = keepHistory;
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onFailure(String message) {
                if (useHistory) {
                    manager.resetPendingAssistantResponse("assistant-chat");
                }
                appendAssistantText(message);
                runJsOnUi("hideCursor();");
                Log.i("AB-Assistant", "Response Failure: " + message);
            }

            @Override
            public void onResponseError(String message) {
                if (useHistory) {
                    manager.resetPendingAssistantResponse("assistant-chat");
                }
                appendAssistantText("Error: " + message);
                runJsOnUi("hideCursor();");
                Log.i("AB-Assistant", "Response Error: " + message);
            }

            @Override
            public void onResponseSuccess(String response) {
                if (useHistory) {
                    if ("[DONE]".equals(response)) {
                        manager.finalizeAssistantResponse("assistant-chat", 20);
                    } else {
                        manager.appendAssistantResponse("assistant-chat", response);
                    }
                }
                appendAssistantText(response);
            }
        };
        AssistantPage builder = getPageFactory().getAssistantBuilder();
        builder.setLanguage(getAppSession().getLanguage().getCode());
        String html = builder.buildTaskResponsePage(task, currentReference(), "");
        getWebView().loadHtml(html);
        if (manager != null && provider != null) {
            manager.sendMessages(messages, listener, task.getModel());
        }
    }

    /**
     * Next question after the quiz's auto-advance-delay, 2000 ms by default.
     */
    private void scheduleAutoAdvance() {
        int delay = currentElement().getQuiz().getProperties().getInt("auto-advance-delay", 2000);
        getMainView().postDelayed(new Runnable() {
            @Override
            public void run() {
                nextQuestion();
            }
        }, delay);
    }

    /**
     * Share text: the selection's text with the book's footer and, when the reader builds one, a
     * link to the reference.
     */
    private String selectedShareText() {
        PageContext context = currentPlayback();
        String text = appendShareFooter(exportBuilder.getShareText(currentBook(), context.getElement(), context.getChapter(), selectedElements));
        Reference reference = getSelectionReference();
        String link = getScripture().buildShareLink(reference);
        return StringUtils.isNotEmpty(link) ? text + "\n" + link : text;
    }

    /**
     * Reading plan buttons. continue opens the next chapter of the item's reference. close hides
     * the plan block without counting it as a scroll, and clears the chapter's cached HTML. next
     * marks the item done and opens the next item, by its reference or by itself. view shows the
     * plan. Plans are saved before each jump and on close.
     */
    private void handlePlanAction(String action) {
        PlanProgress progress = getScripture().getPlanProgress();
        if (progress != null) {
            PlanItem item = progress.getCurrentItem();
            PlanDatabase tracker = new PlanDatabase(getContext(), getScripture());
            if (action.equals("continue")) {
                Reference reference = new Reference(item.getReference().getReferenceString());
                reference.setChapter(currentChapterNumber() + 1);
                Bible book = currentBook();
                getScripture().savePlans();
                linkListener.goToReference(book, reference, 2);
                return;
            }
            if (action.equals("close")) {
                disableScrollTracking();
                runJs("hidePlanProgressBlock()");
                enableScrollTrackingLater();
                getScripture().getPlanProgress().close();
                currentChapterContent().setCachedHtml(null); // the page drawn again (a rotation) is without it
                getScripture().savePlans();
                return;
            }
            if (action.equals("next")) {
                tracker.markCompleted(progress);
                PlanItem nextItem = progress.getPlan().getNextItem(item);
                if (nextItem != null) {
                    getScripture().getPlanProgress().setCurrentItem(nextItem);
                    if (nextItem.hasReference()) {
                        Reference reference = nextItem.getReference();
                        Bible book = currentBook();
                        getScripture().savePlans();
                        linkListener.goToReference(book, reference, 2);
                        return;
                    }
                    nextItem.open();
                    return;
                }
            } else if (action.equals("view")) {
                linkListener.showPlan(progress);
            }
        }
    }

    /**
     * Scrolls to a saved position; the reverse of currentScrollPosition. With both elements known,
     * the view top is placed the saved percent of the way back from the verse towards the previous
     * element. Example: previous 250, verse 330, 37 percent: 330 - 80 * 37 / 100 = 301 in page
     * units, 602 px at scale 2. With only one of them, that element is placed a tenth of the
     * visible height below the top. Nothing happens while positions are being collected.
     */
    private void scrollToPosition(ScrollPosition position, boolean animate) {
        if (position != null && hasWebView()) {
            if (position.isAtTop()) {
                getWebView().scrollToY(0, animate);
                return;
            }
            if (versePositions == null || positionsStale) {
                collectVersePositions();
            }
            if (versePositions != null && !scrollDirty) {
                int visibleHeight = bottomInset();
                String previousId = position.getPreviousVerseId();
                String verseId = position.getVerseId();
                boolean hasPrevious = StringUtils.isVerseId(position.getPreviousVerseId());
                boolean hasVerse = StringUtils.isVerseId(position.getVerseId());
                int y = -1;
                if (hasPrevious && hasVerse) {
                    int previousY = versePositions.indexOfWord(previousId);
                    int verseY = versePositions.indexOfWord(verseId);
                    if (previousY >= 0 && verseY >= 0) {
                        y = (int) (Math.max(0, verseY - (verseY - previousY) * position.getPercent() / 100) * pageScale);
                    }
                } else {
                    if (!hasPrevious && hasVerse) {
                        int verseY = versePositions.indexOfWord(verseId);
                        if (verseY >= 0) {
                            y = (int) (verseY * pageScale) - (int) (visibleHeight * 0.1);
                        }
                    } else if (hasPrevious) {
                        int previousY = versePositions.indexOfWord(previousId);
                        if (previousY >= 0) {
                            y = (int) (previousY * pageScale) - (int) (visibleHeight * 0.1);
                        }
                    }
                }
                if (y >= 0) {
                    getWebView().scrollToY(y, animate);
                }
            }
        }
    }

    /**
     * Picture path: the chapter's image, else its audio image when that file exists, else its
     * audio background, else the publication's image. The result is resolved against book and
     * publication.
     */
    private String topImagePath() {
        PageContext context = currentPageContext();
        Publication element = context.getElement();
        Chapter page = context.getChapter();
        String path;
        if (page != null && page.hasImage()) {
            path = page.getImage();
        } else {
            MediaInfo audio;
            if (page != null) {
                audio = page.getAudio();
            } else {
                audio = null;
            }
            if (audio != null) {
                if (audio.hasImage() && audio.getImageInfo().exists()) {
                    path = audio.getImageInfo().getPath();
                } else if (audio.hasBackgroundImage()) {
                    path = audio.getBackgroundImage();
                } else {
                    path = null;
                }
            } else {
                path = null;
            }
            if (path == null && element != null && element.hasImage()) {
                path = element.getImage();
            }
        }
        return StringUtils.isNotEmpty(path) ? getScripture().resolveImagePath(path, currentBook(), element) : path;
    }

    /**
     * Records an answer once per question. The time is recorded and the timer stopped before
     * marking, and the score is saved when this was the last question. The chosen answer is
     * coloured, and a correct answer shows its explanation at once. With quiz audio a feedback
     * sound plays before afterAnswer handles the rest; otherwise afterAnswer runs directly.
     */
    private void onAnswerSelected(int index) {
        Quiz quiz = currentElement().getQuiz();
        Question question = currentQuestion();
        if (question != null && !question.isAnswered()) {
            recordAnswerTime(question, elapsedQuizTime());
            stopQuizTimer();
            Answer answer = question.getAnswers().get(index);
            boolean correct = answer.isCorrect();
            question.setAnswered(true);
            question.setCorrect(correct);
            setQuestionStatus(question, correct);
            if (quiz.isFinished(question)) {
                quizStore().saveScore(currentBook(), currentElement(), quiz.getScore());
            }
            markAnswer(index, correct);
            if (correct) {
                showExplanation2(question, answer, !quiz.getProperties().getBoolean("auto-advance"));
            }
            if (getAppSession().isQuizAudioEnabled()) {
                playAudio(feedbackAudio(correct), new AudioPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(AudioPlayer player) {
                        afterAnswer(question, answer);
                    }
                });
                return;
            }
            afterAnswer(question, answer);
        }
    }

    /**
     * A wrap-content frame wraps its picture; any other frame is filled by it.
     */
    private int frameHeight(LinearLayout.LayoutParams params) {
        if (params.height == -2) {
            return -2;
        }
        return -1;
    }

    /**
     * Moves to the next question, staying on the last one, and draws the page again.
     */
    private void nextQuestion() {
        stopQuizTimer();
        if (quizQuestionIndex < currentElement().getQuiz().getQuestions().size()) {
            quizQuestionIndex++;
        }
        reloadPage();
    }

    /**
     * Scroll tracking comes back 1 s later.
     */
    private void enableScrollTrackingLater() {
        getMainView().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollTrackingEnabled = true;
            }
        }, 1000L);
    }

    /**
     * The panning view when there is one, otherwise the plain picture.
     */
    private ImageView getImageView() {
        KenBurnsImageView kenBurns = kenBurnsImage;
        if (kenBurns != null) {
            return kenBurns;
        }
        return imageView;
    }

    /**
     * Opens the next publication only when it is a quiz.
     */
    private void nextQuiz() {
        Publication nextElement = currentBook().getNextBook(currentElement());
        if (Publication.isQuiz(nextElement)) {
            Reference reference = new Reference(nextElement.getId(), 1, "");
            linkListener.goToReference(currentBook(), reference, 0);
        }
    }

    /**
     * Fades the element and its parts, found as in scrollToElement, from one colour to another
     * over 3000 ms.
     */
    private void fadeElement(String elementId, String fromColor, String toColor, String endColor) {
        runJs("(function fadeElement(id) { var i = 0; var el = document.getElementById(id); if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  fade(el, "
                + ColorUtils.toRgbArray(fromColor) + ", " + ColorUtils.toRgbArray(toColor) + ", '" + endColor
                + "', 3000);  i++;  el = document.getElementById(id + '+' + i); } })('" + elementId + "')");
    }

    /**
     * URL of the Bloom player with the book's URL and the player's options. A back button is added
     * when the reader has one, and independent=false when the Bloom settings are not independent.
     */
    private String bloomPlayerUrl(Publication element) {
        String bookUrl = bloomBookUrl(element);
        boolean showBackButton = getScripture().hasBackButton();
        String params = "&allowToggleAppBar=true&initiallyShowAppBar=false&centerVertically=true&hideFullScreenButton=true&host=readerapp";
        if (showBackButton) {
            params = new StringBuilder()
                    .append("&allowToggleAppBar=true&initiallyShowAppBar=false&centerVertically=true&hideFullScreenButton=true&host=readerapp")
                    .append("&showBackButton=true").toString();
        }
        return "file:///android_asset/bloom-player/bloomplayer.htm?url=" + bookUrl
                + (!getScripture().getSettings().getBloomSettings().isIndependent() ? params + "&independent=false" : params);
    }

    /**
     * Counts a timed-out question as wrong, once, saving the score after the last question; with
     * quiz audio the wrong-answer sound plays before afterTimeout.
     */
    private void onQuizTimeout() {
        Quiz quiz = currentElement().getQuiz();
        Question question = currentQuestion();
        if (question != null && !question.isAnswered()) {
            recordAnswerTime(question, elapsedQuizTime());
            question.setAnswered(true);
            question.setCorrect(false);
            setQuestionStatus(question, false);
            if (quiz.isFinished(question)) {
                quizStore().saveScore(currentBook(), currentElement(), quiz.getScore());
            }
            if (getAppSession().isQuizAudioEnabled()) {
                playAudio(feedbackAudio(false), new AudioPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(AudioPlayer player) {
                        afterTimeout(question);
                    }
                });
                return;
            }
            afterTimeout(question);
        }
    }

    private void selectElements(String elementIds) {
        if (StringUtils.isNotEmpty(elementIds)) {
            runJs("selectElements('" + elementIds + "');");
        }
    }

    /**
     * Searches once per publication for downloadable audio. It runs only when online, with audio
     * off, and for an audio source of FCBH, download or folder kind. The flag is set before the
     * search starts.
     */
    private void searchForAudio() {
        Publication element = currentElement();
        if (!AppRuntime.isOffline() && getAudioMode() == AudioMode.OFF && element != null && element.hasAudio() && !element.getState().getBoolean("searched-for-audio", false)
                && (element.hasAudioSource(AssetKind.FCBH) || element.hasAudioSource(AssetKind.DOWNLOAD) || element.hasAudioSource(AssetKind.FOLDER))) {
            element.getState().setBoolean("searched-for-audio", true);
            AudioDownloadManager downloader = getPageFactory().getAudioDownloadManager();
            if (downloader != null) {
                SearchAudioTask task = new SearchAudioTask();
                task.setDownloader(downloader);
                task.setReader(getScripture());
                task.setBook(element);
                task.execute(new Void[0]);
            }
        }
    }

    /**
     * Element id of a verse in the current chapter, or the id itself without a chapter.
     */
    private String verseElementId(String positionId) {
        Chapter page = currentPage;
        return page != null ? page.getVerseElementId(positionId) : positionId;
    }

    private void startQuiz() {
        quizQuestionIndex = 1;
        reloadPage();
    }

    private void setAssistantVisible(boolean visible) {
        AudioPlayerFragment parent = parentReaderFragment();
        if (parent != null) {
            parent.setAssistantVisible(visible);
        }
    }

    /**
     * Legacy web settings need the asset folder joined to the file name.
     */
    private String assetVideoUrl(VideoItem video) {
        if (getAppSession().getPlatform().getWebSettings().isLegacy()) {
            return PathUtils.combine(video.getFileName(), "file:///android_asset/");
        }
        return video.getFileName();
    }

    /**
     * Starts the quiz again from its start page.
     */
    private void retryQuiz() {
        stopQuizTimer();
        currentElement().getQuiz().prepareQuiz();
        quizQuestionIndex = 0;
        reloadPage();
    }

    private String feedbackAudio(boolean correct) {
        return currentElement().getQuiz().getFeedbackAudio(correct);
    }

    private ContentWebView getWebView() {
        return webView;
    }

    /** The page's view, kept when it is gone: what a stopped request posts to it late is not run. */
    @Override
    protected View getMainView() {
        return rootView;
    }

    /** The app's builders of pages (chapter, quiz and assistant pages) and its annotation history. */
    private ContentManager getPageFactory() {
        return ((ReaderApp) getApp()).getContentManager();
    }

    /**
     * Unlocks a code-locked quiz when the code matches its access-code, and draws the page again;
     * a wrong code does nothing.
     */
    private void unlockQuiz(String code) {
        if (currentElement().getQuiz().getProperties().getString("access-code", "").equals(code)) {
            quizStore().saveUnlock(currentBook(), currentElement());
            refreshPage();
        }
    }

    /**
     * The Bloom player's book properties set the orientation: free when the book can rotate,
     * otherwise landscape or portrait.
     */
    private void applyBookProperties(JsonObject message) {
        JsonObject params = message.getAsJsonObject("params");
        boolean canRotate = params.get("canRotate").getAsBoolean();
        boolean landscape = params.get("landscape").getAsBoolean();
        if (canRotate) {
            unlockOrientation();
            return;
        }
        if (landscape) {
            setLandscapeOrientation();
            return;
        }
        setPortraitOrientation();
    }

    public void replayVideo() {
        VideoItem video = currentVideo;
        if (video != null) {
            playVideoFile(video);
        }
    }

    public void setTextHidden(boolean textHidden) {
        this.textHidden = textHidden;
    }

    /**
     * Action numbers sent to the script and back to retrievedSelectedText: 1 copy, 2 share, 3 text
     * on image, 4 search.
     */
    public void shareSelectedText() {
        retrieveSelectedText(2);
    }

    /**
     * Shares the selected verses as built by the export builder, then clears both selections.
     */
    public void shareSelection() {
        shareContent(selectedShareText());
        clearSelection();
        clearTextSelection();
    }

    public boolean hasSelection() {
        SelectedElementList elements = selectedElements;
        return elements != null && !elements.isEmpty();
    }

    public void pauseMedia() {
        pauseVideo();
    }

    /**
     * Book title from the content manager, followed by the chapter title.
     */
    public String getPageTitle() {
        Chapter page = currentPage;
        String title = page != null ? page.getTitle() : "";
        return getPageFactory().getTitle(currentBook(), currentElement()) + " " + title;
    }

    public void resumeKenBurns() {
        KenBurnsImageView kenBurns = kenBurnsImage;
        if (kenBurns != null) {
            kenBurns.resume();
        }
    }

    public void hideText() {
        textHidden = true;
        refreshPage();
    }

    public void pauseViewer() {
        pauseWebView();
    }

    /**
     * Colours an element and its parts when asked, and with a non-zero mode scrolls to it; in the
     * two-pane layout a verse also moves the other pane.
     */
    public void highlightVerse(String elementId, String color, int mode, boolean colorize) {
        if (colorize) {
            runJs("(function colorElement(id) { var i = 0; var el = document.getElementById(id); if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  el.style.backgroundColor = '"
                    + color + "';  i++;  el = document.getElementById(id + '+' + i); } })('" + elementId + "')");
        }
        if (mode != 0) {
            highlightMode = mode;
            scrollToElement(elementId);
            if (getScripture().getLayoutMode() == DataSource.TWO_PANE && StringUtils.isVerseId(elementId)) {
                String verseId = StringUtils.baseVerseId(elementId);
                ScrollPosition position = new ScrollPosition(verseId);
                scrollListener.onScrollPositionChanged(position, collectionId);
            }
        }
    }

    public void pauseWebView() {
        ContentWebView view = webView;
        if (view != null) {
            view.onPause();
        }
    }

    public void addNoteForSelection() {
        selectedTextListener.onAddNote(currentBook(), currentElement(), currentPage, selectedElements);
        clearSelection();
    }

    /**
     * Replaces the highlights on the selection with one colour. Old highlights are removed and the
     * undo state saved. The new highlights are then added, marked on the page and saved, and the
     * selection is cleared.
     */
    public void highlightSelection(int color) {
        if (currentPage != null) {
            deselectAll();
            removeSelectedHighlights();
            getPageFactory().getAnnotationHistory().saveState(currentPage, selectedElements);
            AnnotationList highlights = currentPage.addHighlights(selectedElements, color, DateUtils.now());
            for (SelectedElement element : selectedElements) {
                runJs("highlightElements('" + element.getId() + "', " + color + ");");
            }
            selectedElements.clear();
            saveAnnotations(highlights);
        }
    }

    /**
     * Book of this fragment's collection, otherwise the reader's current book; null without a
     * reader.
     */
    public Bible currentBook() {
        ScriptureReader scripture = getScripture();
        if (scripture != null) {
            Bible book = scripture.getBook(collectionId);
            return book == null ? getScripture().getCurrentBook() : book;
        }
        return null;
    }

    public void showText() {
        textHidden = false;
        refreshPage();
    }

    public String currentElementId() {
        return bookId;
    }

    /**
     * Toggles a bookmark on the first selected element. When it has none, one is added after
     * saving the undo state; otherwise the page mark is removed and its bookmarks deleted. The
     * chapter is invalidated, the menu updated and the selection cleared, and the text selection
     * is cleared 200 ms later.
     */
    public void toggleBookmark() {
        if (!selectedElements.isEmpty() && currentPage != null) {
            SelectedElement element = selectedElements.get(0);
            String elementId = element.getId();
            AnnotationList bookmarks = currentPage.getAnnotations().findByElementId(elementId);
            if (bookmarks == null) {
                getPageFactory().getAnnotationHistory().saveState(currentPage, selectedElements);
                Annotation bookmark = currentPage.addBookmark(element, null, DateUtils.now());
                runJs("addBookmark('" + elementId + "', " + currentChapterContent().indexOfAnnotation(bookmark) + ")");
                saveAnnotation(bookmark);
            } else {
                Annotation bookmark = bookmarks.get(0);
                int index = currentChapterContent().getAnnotations().indexOf(bookmark);
                if (index >= 0) {
                    runJs("removeBookmark(" + index + ")");
                }
                deleteAnnotations(currentPage.getAnnotations().filter(AnnotationType.BOOKMARK, elementId));
            }
            currentPage.invalidate();
            updateSelectionState();
            clearSelection();
            getMainView().postDelayed(bookmarkRefreshTask, 200L);
        }
    }

    /**
     * Sets the page's font size, and marks headings and verse positions to be collected again
     * because the text moves.
     */
    public void changeFontSize(int fontSize) {
        if (fontSize != fontSizePx) {
            String size = fontSize + "px";
            runJs("(function changeFontSize() { var el = document.getElementsByTagName('body')[0]; el.style.fontSize = '"
                    + size + "'; })()");
            fontSizePx = fontSize;
            needsPositionRefresh = true;
            positionsStale = true;
        }
    }

    /**
     * Same as changeFontSize, for line height in percent.
     */
    public void changeLineHeight(int lineHeight) {
        if (lineHeight != lineHeightPercent) {
            String height = lineHeight + "%";
            runJs("(function changeLineHeight() { var el = document.getElementsByTagName('body')[0]; el.style.lineHeight = '"
                    + height + "'; })()");
            lineHeightPercent = lineHeight;
            needsPositionRefresh = true;
            positionsStale = true;
        }
    }

    /**
     * Keeps the scroll position, draws the page again and resets the spacer; the position is
     * applied once new positions are collected.
     */
    public void reloadPage() {
        savePosition();
        refreshPage();
        resetSpacer();
    }

    /**
     * Sizes the picture again for the current view, in its frame when it has one.
     */
    public void resizeImage() {
        if (hasImageView()) {
            Drawable drawable = getImageView().getDrawable();
            if (imageContainer != null) {
                updateFramedImageLayout(drawable);
            } else {
                updateImageLayout(getImageView(), drawable);
            }
            getImageView().requestLayout();
        }
    }

    public boolean isCodeQuiz() {
        return codeQuizFlag;
    }

    public void invalidateKenBurns() {
        View view = kenBurnsImage;
        if (view != null) {
            view.postInvalidateDelayed(50L);
        }
    }

    public void resetTouchTime() {
        lastTouchTime = 0L;
    }

    /**
     * Media is paused before the web view is released.
     */
    public void releaseWebView() {
        if (webView != null) {
            pauseMedia();
            webView.release();
            webView = null;
        }
    }

    public void clearSelection() {
        deselectAll();
        selectedElements.clear();
    }

    public void removeSelectionHighlights() {
        if (currentPage != null) {
            deselectAll();
            deleteAnnotations(removeSelectedHighlights());
        }
        selectedElements.clear();
    }

    public void dismissPopup() {
        if (isPopupShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Applies the theme colours. The page background and the viewer button follow the theme.
     * Chapters without inline styles get new colour rules added to the page's first stylesheet.
     * System selectors are skipped, and so is the span.wj rule unless red letters are on. Pages
     * with inline styles are rebuilt instead.
     */
    @Override
    public void applyTheme() {
        int color = getBackgroundColor();
        rootView.setBackgroundColor(color);
        setContentBackground(color);
        if (hasWebView()) {
            getWebView().setBackgroundColor(color);
        }
        styleViewButton();
        Chapter page = findCurrentChapter();
        if (!isPreviewMode() && (page == null || !page.hasInlineStyles())) {
            boolean wordsOfJesus = isFeatureEnabled("wj-enabled");
            boolean redLetters = wordsOfJesus && isFeatureEnabled("show-red-letters");
            StringBuilder builder = new StringBuilder();
            for (CssStyle style : getAppSession().getStyles()) {
                String selector = style.getSelector();
                if (!TextUtils2.isSystemSelector(selector) && (redLetters || !selector.equals("span.wj"))) {
                    if (style.hasProperty("color")) {
                        String value = getAppSession().getStyleProperty(selector, "color");
                        builder.append("ss.addRule('");
                        builder.append(selector);
                        builder.append("', 'color:");
                        builder.append(value);
                        builder.append("'); ");
                    }
                    if (style.hasProperty("background-color")) {
                        String value = getAppSession().getStyleProperty(selector, "background-color");
                        builder.append("ss.addRule('");
                        builder.append(selector);
                        builder.append("', 'background-color:");
                        builder.append(value);
                        builder.append("'); ");
                    }
                }
            }
            runJs("(function changeColors() { ss = document.styleSheets[0]; " + builder + " })()");
            updateToolbar();
            return;
        }
        if (page != null) {
            page.invalidate();
        }
        refreshPage();
    }

    public boolean isPopupShowing() {
        PopupWindow window = popupWindow;
        return window != null && window.isShowing();
    }

    public void copySelectedText() {
        retrieveSelectedText(1);
    }

    public void copySelection() {
        String text = selectedShareText();
        copyToClipboard(getActivity(), text);
        clearSelection();
        clearTextSelection();
        showSnackbar(localize("Text_Copied"), -1);
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        KenBurnsImageView kenBurns = kenBurnsImage;
        if (kenBurns != null) {
            kenBurns.resume();
        }
    }

    public boolean isTextHidden() {
        return textHidden;
    }

    @Override
    public void onTransitionStart(Transition transition) {}

    /**
     * Stores a heading's top from the page; its bottom is not used.
     */
    public void addSectionHeadingPosition(String id, String top, String bottom) {
        PositionedWordList positions = sectionPositions;
        if (positions != null) {
            positions.addWord(id, StringUtils.extractFirstInt(top));
        }
    }

    public void restartKenBurns() {
        KenBurnsView view = kenBurnsImage;
        if (view != null) {
            view.restart();
        }
    }

    /**
     * Stores an element's top as the page reports it. Parts named with + are skipped. Verse ids
     * are reduced to their base verse, and only the first part of a verse is kept; other ids are
     * stored as they are.
     */
    public void addVersePosition(String id, String top, String bottom) {
        if (versePositions != null && !id.contains("+")) {
            int y = StringUtils.extractFirstInt(top);
            if (StringUtils.isVerseId(id)) {
                String verseId = StringUtils.baseVerseId(id);
                if (!versePositions.containsWord(verseId)) {
                    versePositions.addWord(verseId, y);
                    return;
                }
            } else {
                versePositions.addWord(id, y);
            }
        }
    }

    /**
     * Borders show only when the session enables them, the reader is not full screen, the reader
     * allows them for this page and the user setting border-enabled is not off.
     */
    @Override
    protected boolean hasBorder() {
        boolean enabled;
        if (getAppSession().isBorderEnabled() && !getScripture().isFullScreen()) {
            PageContext context = currentPageContext();
            enabled = getScripture().shouldShowBorderFor(context);
        } else {
            enabled = false;
        }
        return enabled ? getUserSettings().getBoolean("border-enabled", true) : enabled;
    }

    /**
     * End of a position collection: positions can now be used, so a waiting scroll position is
     * applied and the plan is checked.
     */
    public void finishedUpdatingVersePositions() {
        scrollDirty = false;
        restorePosition();
        checkPlanProgress();
    }

    public void logMessage(String message) {
        Log.d("ChapterFragment", message);
    }

    public void pauseKenBurns() {
        KenBurnsImageView kenBurns = kenBurnsImage;
        if (kenBurns != null) {
            kenBurns.pause();
        }
    }

    /**
     * Handles a message from the Bloom player. Book properties change the orientation, and the
     * back button goes back on the UI thread. Errors and unknown types are logged, and the other
     * types are ignored.
     */
    public void receiveBloomMessage(String json) {
        logDebug("Bloom Player Message: " + json);
        JsonObject message = JsonParser.parseString(json).getAsJsonObject();
        String messageType = message.get("messageType").getAsString();
        switch (messageType) {
            case "sendAnalytics":
            case "hideNavBar":
            case "showNavBar":
            case "updateBookProgressReport":
                break;
            case "reportBookProperties":
                applyBookProperties(message);
                break;
            case "backButtonClicked":
                getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBackAction();
                    }
                });
                return;
            case "logError":
                Log.e("Error message received", message.get("message").getAsString());
                return;
            default:
                Log.e("receiveMessage", "Unexpected message: " + messageType);
                return;
        }
    }

    public void resumeWebView() {
        ContentWebView view = webView;
        if (view != null) {
            view.onResume();
        }
    }

    /**
     * Receives selected text from the script with the action that was asked for, and carries it
     * out on the UI thread; other action numbers do nothing.
     */
    public void retrievedSelectedText(String text, int action) {
        Log.i("Selected Text", text);
        Activity activity = getActivity();
        if (activity != null) {
            if (action != 1) {
                if (action == 2) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String shareText = appendShareFooter(text);
                            shareContent(shareText);
                        }
                    });
                    return;
                }
                if (action == 3) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selectedTextListener.onTextOnImage(null, text, "");
                        }
                    });
                    return;
                }
                if (action == 4) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selectedTextListener.onSearch(text);
                        }
                    });
                    return;
                }
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        copyToClipboard(getActivity(), text);
                        String message = localize("Text_Copied");
                        showSnackbar(message, -1);
                    }
                });
            }
        }
    }

    /**
     * Asks the page for its selected text, then clears the selection in the page; the text comes
     * back through retrievedSelectedText with the action.
     */
    public void retrieveSelectedText(int action) {
        runJs("(function retrieveSelectedText() {     var text = \"\";    if (window.getSelection) {        text = window.getSelection().toString();    }    else if (document.selection && document.selection.type != \"Control\") {        text = document.selection.createRange().text;    }    JsInterface.retrievedSelectedText(text, "
                + action
                + ");    if (window.getSelection) {        window.getSelection().removeAllRanges();    }    else if (document.selection && document.selection.type != \"Control\") {        document.selection.empty();    } })()");
    }

    /**
     * Scrolls so the reported element is visible, in view pixels. The heading above is included
     * when element and heading fit in view together. It scrolls only when the element's bottom is
     * within a tenth of the visible height of the bottom edge, or its top is above the view, and a
     * short element is placed a tenth below the top. Example: visible 1000, element 3000 to 3100
     * px, scroll at 1000: the bottom 3100 passes 1900, so it scrolls to 2900, animated since 1900
     * is less than two screens.
     */
    public void scrollToYPos(String top, String bottom) {
        boolean changed = !(top.equals(lastScrollStart) && bottom.equals(lastScrollEnd));
        if (hasWebView() && changed) {
            int topValue = StringUtils.extractFirstInt(top);
            int bottomValue = StringUtils.extractFirstInt(bottom);
            float scale = pageScale;
            int topY = (int) (topValue * scale);
            int bottomY = (int) (bottomValue * scale);
            int height = bottomY - topY;
            int visibleHeight = bottomInset();
            int scrollPosition = getWebView().getScrollYPosition();
            int visibleBottom = scrollPosition + visibleHeight;
            // previousPosition gives the top of the heading before the element, in page units.
            int headingY = (int) (sectionPositions.previousPosition(topValue) * pageScale);
            boolean useHeading = bottomY - headingY < visibleHeight;
            if (useHeading) {
                topY = headingY;
            }
            double margin = visibleHeight * 0.1;
            if (bottomY > visibleBottom - margin || topY < scrollPosition) {
                // Only a short element without its heading gets a margin above it.
                if (height * 2 < visibleHeight && !useHeading) {
                    topY = Math.max(topY - (int) margin, 0);
                }
                int distance = Math.abs(scrollPosition - topY);
                boolean animate = highlightMode == 2 || distance < visibleHeight * 2;
                getWebView().scrollToY(topY, animate);
            }
            lastScrollStart = top;
            lastScrollEnd = bottom;
        }
    }

    public void showMessage(Context context, String message) {
        showMessageDialog(message);
    }

    /**
     * Each listener this fragment uses comes from the activity; one that is not implemented stops
     * the attach with a ClassCastException naming it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                tapListener = (OnScreenTapListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnScreenTapListener");
            }
            try {
                scrollListener = (OnScrollPositionChangedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnScrollPositionChangedListener");
            }
            try {
                pageLoadedListener = (OnPageLoadedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnPageLoadedListener");
            }
            try {
                fontSizeListener = (FontSizeListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnFontSizeChangedListener");
            }
            try {
                linkListener = (LinkListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement LinkListener");
            }
            try {
                verseListener = (OnVerseSelectedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnVerseSelectedListener");
            }
            try {
                audioListener = (AudioListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnAudioEventListener");
            }
            try {
                layoutListener = (ChapterLayout.OnLayoutListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnLayoutListener");
            }
            try {
                selectedTextListener = (OnSelectedTextListener) activity;
                return;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnSelectedTextListener");
            }
        }
    }

    /**
     * Only picture books and audio-only books change layout with orientation, so only they are
     * rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Log.i("Configuration", "Configuration changed");
        Publication element = currentElement();
        if (!Publication.isPictureBook(element) && !Publication.isAudioOnly(element)) {
            return;
        }
        buildLayout();
    }

    /**
     * Reads the arguments and saved state, creates the selection list, inflates the layout and
     * builds it when the fragment has a book. The retry and bookmark tasks are created here, after
     * buildLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readFragmentArgs();
        BaseBundle arguments = getArguments();
        if (arguments != null) {
            bookId = arguments.getString("book-id");
            collectionId = arguments.getString("book-collection-id");
            pageIndex = arguments.getInt("page-index", 0);
            setPaneIndex(arguments.getInt("pane-index", 0));
        }
        initialize();
        logDebug("onCreateView " + arguments);
        selectedElements = new SelectedElementList();
        if (savedInstanceState != null) {
            savedPositionId = savedInstanceState.getString("state-current-position-id");
            textHidden = savedInstanceState.getBoolean("state-text-hidden");
            quizQuestionIndex = savedInstanceState.getInt("state-current-quiz-question", 0);
        }
        rootView = inflater.inflate(LayoutIds.fragment_page, container, false);
        if (hasCurrentPage()) {
            buildLayout();
        }
        scrollRetryTask = new Runnable() {
            @Override
            public void run() {
                scrollToElement(pendingScrollId);
            }
        };
        bookmarkRefreshTask = new Runnable() {
            @Override
            public void run() {
                clearTextSelection();
            }
        };
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Assistant replies and the quiz timer are stopped before the web view is released.
     */
    @Override
    public void onDestroyView() {
        stopAssistant(); // the page's request ends with it
        stopQuizTimer();
        releaseWebView();
        super.onDestroyView();
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {}

    /**
     * Stops the timer and keeps the position before pausing the web view and the video.
     */
    @Override
    public void onPause() {
        logDebug("onPause");
        stopQuizTimer();
        savePosition();
        resetSpacer();
        pauseViewer();
        pauseVideo();
        super.onPause();
    }

    @Override
    public void onResume() {
        logDebug("onResume");
        super.onResume();
        resumeWebView();
        resumeVideo();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        saveScrollState(bundle);
        bundle.putBoolean("state-text-hidden", isTextHidden());
        bundle.putInt("state-current-quiz-question", quizQuestionIndex);
    }

    @Override
    public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {}

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    public Reference getSelectionReference() {
        if (hasSelection()) {
            return getPageFactory().getExportBuilder().getSelectionReference(currentBook(), currentElement(), currentPage, getSelectedElements());
        }
        return null;
    }

    public SelectedElementList getSelectedElements() {
        return selectedElements;
    }

    public void restoreScrollPosition(ScrollPosition position) {
        scrollToPosition(position, true);
    }

    /**
     * A page becoming visible takes up a font size changed elsewhere.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            updateFontSize();
        }
    }

    public void createTextOnImage() {
        retrieveSelectedText(3);
    }

    public void scrollToTop(boolean animate) {
        getWebView().scrollToY(0, animate);
    }

    /**
     * Text on image from the selected verses, with the formatted reference as title; the selection
     * is cleared after.
     */
    public void createTextOnImageFromSelection() {
        PageContext context = currentPlayback();
        String text = exportBuilder.getSelectionText(currentBook(), context.getElement(), context.getChapter(), selectedElements);
        Reference reference = exportBuilder.getSelectionReference(currentBook(), currentElement(), currentPage, selectedElements);
        String title = getScripture().formatReference(currentBook(), reference);
        selectedTextListener.onTextOnImage(reference, text, title);
        clearSelection();
    }

    /**
     * Ignored while another scroll waits for the web view.
     */
    public void scrollToVerse(int verse) {
        if (!hasPendingScroll()) {
            scrollToElement(verseElementId(Integer.toString(verse)));
        }
    }

    public void searchSelectedText() {
        retrieveSelectedText(4);
    }

    public int getTopInset() {
        return topInset;
    }

    public void setTopInset(int topInset) {
        this.topInset = topInset;
    }

    // ----- Gaps of the page's base: reader, pane, borders, pictures, network -----

    /** Takes the library the page shows, before the layout is built. */
    private void initialize() {
        scriptureReader = getScripture();
    }

    /** True when the page has a book to show (its book id and a collection). */
    private boolean hasCurrentPage() {
        return StringUtils.isNotEmpty(bookId) && currentBook() != null;
    }

    /** The tab (0 the book itself, above 0 another section such as the assistant) the pane shows. */
    private int getSectionIndex(int paneIndex) {
        return getScripture().getTabIndex(paneIndex);
    }

    /** True when a second book pane is shown beside this one. */
    private boolean isSecondPaneVisible() {
        return getScripture().getSecondBook() != null;
    }

    /** Verses can be selected only where long-press selection is allowed. */
    private boolean isSelectionBlocked() {
        return isLongPressDisabled();
    }

    private void logDebugShare(String type, Reference reference) {
        logDebug("Share " + type + ": " + (reference != null ? reference.getReferenceString() : ""));
    }

    /** The chapter the reader is on is shown: its book becomes the reader's current book. */
    private void onCurrentChapterShown() {
        getScripture().setCurrentChapter(currentElement());
    }

    /** Takes the space of the toolbar (when shown) as the top inset of the page. */
    private void updateDimensions() {
        topInset = isToolbarShown() ? getMenuBackground() : 0;
    }

    /** Asks the activity to show the toolbar of this page again (its title and menu). */
    private void updateToolbar() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /** Follows the pages shown for their audio (the book and page, the timings of its audio). */
    private app.audio.AudioTracker getAudioTracker() {
        return ((ReaderApp) getApp()).getAudioTracker();
    }

    /** Pages are shown as the reader sees them: no builder preview runs inside the app. */
    private boolean isPreviewMode() {
        return false;
    }

    /** The options a builder preview shows the page with: the app definition's features. */
    private Catalog getPreviewOptions() {
        return getConfig().getFeatures();
    }

    /** Looks for the file of a video in the folder its media source names. */
    private class FileRequestTask extends FindFileTask {
        FileRequestTask(FileRequest request, FileCallback callback) {
            super(request, callback);
        }

        @Override
        protected media.FileResolver getSource() {
            return new media.FileResolver() {
                @Override
                public String findAudioFile(FileRequest request, support.ProgressListener listener) {
                    return null;
                }

                // Looks for the video under the source folder. When found, the path is recorded on
                // the request and on the video, so later plays find the local file.
                @Override
                public String findVideoFile(FileRequest request, support.ProgressListener listener) {
                    File file = new File(request.getAsset().getUrl(), request.getVideo().getFileName());
                    if (!file.exists()) {
                        return null;
                    }
                    request.getResult().setPath(file.getAbsolutePath());
                    request.getVideo().setLocalFile(file.getAbsolutePath());
                    return file.getAbsolutePath();
                }
            };
        }
    }

    /** Tells the reader that the file of a video was not found. */
    private void showFileNotFound(String fileName) {
        showMessage(formatLocalized("File_Not_Found", fileName));
    }

    /** Whether the reader has audio turned on (the audio bar shown). */
    private AudioMode getAudioMode() {
        return ((ReaderApp) getApp()).getAudioController().isOn() ? AudioMode.ON : AudioMode.OFF;
    }

    private void setViewBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /** The border colour of a bordered page (style "ui.border"). */
    private int borderColor() {
        return BitmapUtil.parseColor(getAppSession().getStyleProperty("ui.border", "background-color"), Color.LTGRAY);
    }

    /**
     * Border strip in the ui.border colour, light grey by default.
     */
    private View createBorder(int width, int height) {
        View border = new View(getActivity());
        border.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        border.setBackgroundColor(borderColor());
        return border;
    }

    /** The row that holds the left border, the page and the right border. */
    private LinearLayout createBorderContainer() {
        LinearLayout container = new LinearLayout(getActivity());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0F));
        return container;
    }

    private void addTopBorder(LinearLayout layout) {
        layout.addView(createBorder(-1, dpToPx(8)));
    }

    private void addBottomBorder(LinearLayout layout) {
        layout.addView(createBorder(-1, dpToPx(8)));
    }

    private void addLeftBorder(LinearLayout layout) {
        layout.addView(createBorder(dpToPx(8), -1));
    }

    private void addRightBorder(LinearLayout layout) {
        layout.addView(createBorder(dpToPx(8), -1));
    }

    public interface OnPageLoadedListener {
        void onPageLoaded();
    }

    public interface OnScrollPositionChangedListener {
        void onScrollPositionChanged(ScrollPosition position, String collectionId);
    }

    public interface OnVerseSelectedListener {
        void onVerseSelected(String verse);
    }

    public interface OnSelectedTextListener {
        void onSelectionChanged(int paneIndex);

        void onSelectionMenuClosed();

        void onTextOnImage(Reference reference, String text, String title);

        void onSearch(String text);

        boolean updateSelectionMenu(Bible book, boolean hasBookmark);

        void onHighlightColorChanged(int color);

        void onAddNote(Bible book, Publication element, Chapter page, SelectedElementList selection);

        void onSelectionCleared();
    }

    /**
     * Each pinch event, at most every 100 ms, changes the font by one step in the pinch direction
     * and tells the listener.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (System.currentTimeMillis() - lastGestureTime > 100L) {
                int percent = (int) (detector.getScaleFactor() * 100.0F);
                AppSession session = getAppSession();
                if (percent > 100) {
                    session.increaseFontSize();
                    changeFontSize(session.getFontSize());
                } else if (percent < 100) {
                    session.decreaseFontSize();
                    changeFontSize(session.getFontSize());
                }
                fontSizeListener.onFontSizeChanged();
                lastGestureTime = System.currentTimeMillis();
            }
            return true;
        }
    }

    /**
     * Result of createPageInfo: publication and chapter, the chapter to display (the introduction
     * when there is no chapter), the tab index, whether to clear and whether the assistant shows.
     */
    private static class PageInfo {
        private final Publication element;
        private final Chapter chapter;
        private final Chapter displayChapter;
        private final int sectionIndex;
        private final boolean clear;
        private final boolean assistant;

        PageInfo(Publication element, Chapter chapter, Chapter displayChapter, int sectionIndex, boolean clear, boolean assistant) {
            this.element = element;
            this.chapter = chapter;
            this.displayChapter = displayChapter;
            this.sectionIndex = sectionIndex;
            this.clear = clear;
            this.assistant = assistant;
        }
    }

    // Frame that draws a rounded shadow behind the image it holds.
    private static class ShadowFrameLayout extends FrameLayout {
        private final int inset;
        private final float radius;
        private final RectF rect;
        private final Paint paint;

        /**
         * A nearly transparent fill (alpha 1) gives the shadow layer a shape to draw under. Layer
         * type 1 draws the frame in software, and setWillNotDraw(false) makes onDraw run for a
         * FrameLayout.
         */
        public ShadowFrameLayout(Context context, int inset, int shadowRadius) {
            super(context);
            this.inset = inset;
            radius = inset / 3.0F;
            rect = new RectF();
            paint = new Paint(1);
            paint.setColor(Color.argb(1, 255, 255, 255));
            paint.setStyle(Paint.Style.FILL);
            paint.setShadowLayer(shadowRadius, 0.0F, 0.0F, Color.argb(90, 0, 0, 0));
            setWillNotDraw(false);
            setClipToPadding(false);
            setLayerType(1, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            RectF bounds = rect;
            int frameInset = inset;
            // The rounded shape is inset by the padding, so the shadow surrounds the picture.
            bounds.set(frameInset, frameInset, getWidth() - inset, getHeight() - inset);
            RectF shadowRect = rect;
            float cornerRadius = radius;
            canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, paint);
            super.onDraw(canvas);
        }
    }

    /**
     * Builds Ken Burns transitions from fixed start and end points given in the settings, each of
     * the same length and easing.
     */
    public static class KenBurnsTransitionGenerator implements TransitionGenerator {
        private long duration;
        private Interpolator interpolator;
        private Transition lastTransition;
        private KenBurnsSettings settings = null;

        public KenBurnsTransitionGenerator(KenBurnsSettings settings, long duration) {
            setDuration(duration);
            setInterpolator(new AccelerateDecelerateInterpolator());
            setSettings(settings);
        }

        /**
         * Largest rectangle with the viewport's aspect that fits the picture. Example: a 1000 x
         * 500 picture in a square viewport is wider than the viewport, so the rectangle is 500 x
         * 500.
         */
        private RectF fitRect(RectF drawableBounds, RectF viewport) {
            if (RectMath.getRatio(drawableBounds) > RectMath.getRatio(viewport)) {
                float width = drawableBounds.height() / viewport.height() * viewport.width();
                float height = drawableBounds.height();
                return new RectF(0.0F, 0.0F, width, height);
            }
            float width = drawableBounds.width();
            float height = drawableBounds.width() / viewport.width() * viewport.height();
            return new RectF(0.0F, 0.0F, width, height);
        }

        // Values between 0 and 2 are fractions of the image size, others are pixels.
        private RectF rectFor(RectF drawableBounds, RectF viewport, RectF fitted, KenBurnsPoint point) {
            float left = point.left;
            int x = left > 0.0 && left < 2.0 ? (int) (left * settings.getImageWidth()) : (int) left;
            float width = point.width;
            int pointWidth = width > 0.0 && width < 2.0 ? (int) (width * settings.getImageWidth()) : (int) width;
            float top = point.top;
            int y = top > 0.0 && top < 2.0 ? (int) (top * settings.getImageHeight()) : (int) top;
            float scaleX = drawableBounds.width() / settings.getImageWidth();
            int scaledY = (int) (y * (drawableBounds.height() / settings.getImageHeight()));
            // Example: settings image 2000 x 1000 px, drawable 1000 x 500, fitted 500 x 500, point
            // left 0.25, width 0.5, top 0. This gives x 500, width 1000, y 0. scaleX 0.5 gives
            // zoom 500 / 500 = 1, a 500 x 500 rectangle, and left min(250, 500) = 250: (250, 0,
            // 750, 500).
            float zoom = (int) (pointWidth * scaleX) / fitted.width();
            float rectWidth = fitted.width() * zoom;
            float rectHeight = zoom * fitted.height();
            int spareWidth = (int) (drawableBounds.width() - rectWidth);
            int rectLeft = spareWidth > 0 ? Math.min((int) (x * scaleX), spareWidth) : 0;
            int spareHeight = (int) (drawableBounds.height() - rectHeight);
            int rectTop = spareHeight > 0 ? Math.min(scaledY, spareHeight) : 0;
            float leftEdge = rectLeft;
            float topEdge = rectTop;
            return new RectF(leftEdge, topEdge, rectWidth + leftEdge, rectHeight + topEdge);
        }

        /**
         * Start and end are the same on every pass; without settings both rectangles are null.
         */
        @Override
        public Transition generateNextTransition(RectF drawableBounds, RectF viewport) {
            RectF end;
            RectF start;
            if (settings != null) {
                RectF fitted = fitRect(drawableBounds, viewport);
                start = rectFor(drawableBounds, viewport, fitted, settings.getStart());
                end = rectFor(drawableBounds, viewport, fitted, settings.getEnd());
            } else {
                start = null;
                end = null;
            }
            lastTransition = new Transition(start, end, duration, interpolator);
            return lastTransition;
        }

        /**
         * First rectangle shown: the start point.
         */
        public RectF getInitialRect(RectF drawableBounds, RectF viewport) {
            return rectFor(drawableBounds, viewport, fitRect(drawableBounds, viewport), settings.getStart());
        }

        public void setSettings(KenBurnsSettings settings) {
            this.settings = settings;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
        }
    }
}
