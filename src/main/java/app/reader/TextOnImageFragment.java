/*
 * Lets a user lay a passage of text over a background picture, style it through a row of tabs,
 * drag and pinch it on a preview, and save or share the composed picture. Every control edits one
 * shared PassageRange, then calls renderPreview. renderPreview loads the base picture once and
 * optionally blurs it through Glide. drawPreview then applies image adjustments, draws the
 * watermark and the text into previewBitmap, and shows it. When write permission is held, a
 * TextOnImageRenderer also builds the text layer asynchronously from JSON requests keyed by
 * buildRenderKey; these are throttled during touches, stale replies are dropped, and the last
 * reply is kept as cachedPreviewBitmap. Settings are mirrored into the argument Bundle so they
 * survive view recreation, and onCreateView must run before anything else here, since it builds
 * the settings, font, tabs and preview view.
 */
package app.reader;

import com.bumptech.glide.request.target.Target;

import app.audiobook.ui.ProgressDialogSpec;

import app.util.FileUtils;
import app.util.Point;
import app.util.Permission;
import app.util.StringUtils;

import app.model2.Artwork;
import app.model2.AssetList;
import app.model2.Catalog;
import app.model2.ImageSource;
import app.model2.PassageRange;
import app.model2.ShadowEffect;
import app.model2.SizeUnit;
import app.model2.TextAlignment;
import app.model2.VerticalAlignment;

import fonts.FontFace;

import com.bumptech.glide.load.DataSource;

import imaging.BlurTransformation;

import com.bumptech.glide.load.engine.GlideException;

import app.main.IdRes;
import app.main.LayoutIds;
import app.main.ShareIconIds;

import app.presenter.EditorPresenter;

import app.publication.Bible;
import app.publication.Chapter;
import app.publication.Publication;
import app.publication.Reference;

import app.adapters.BackgroundAdapter;
import tabs.TabHolder;
import app.adapters.TabPagerAdapter;

import app.theme.FontList;
import app.theme.TextPosition;

import app.ui.DrawableId;
import app.ui.MediaController;
import app.ui.PermissionHelper;
import app.ui.TextRenderer;

import app.util.BitmapUtil;
import app.util.FileUtil;
import app.graphics.TypefaceHolder;

import widget.FontAdapter;
import app.common.ShareDialog;
import widget.ValueSlider;

import com.bumptech.glide.request.RequestListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.renvaren.app.android.common.components.CustomViewPager;

/**
 * The host activity must implement TextEditListener, or onAttach throws. The arguments must hold
 * the keys that newInstance writes, because onCreateView reads text, reference and settings only
 * from there.
 */
public class TextOnImageFragment extends BaseEditorFragment {
    /**
     * Callbacks to the host. onEditText is fired by a double tap on the preview when the project
     * enables text editing. onImagePicked receives the file name that the photo picker result was
     * copied to.
     */
    public interface TextEditListener {
        public void onEditText(Bible citationSource, Publication entry, String currentText, String refText);
        public void onImagePicked(String imageFilename);
    }

    private View rootView;
    private ImageView previewView;
    private String text;
    /**
     * Text as first supplied. Word case changes edit only text; confirmDiscard restores from this,
     * and isWordCapitalized reads it to give a lowered word back its leading capital.
     */
    private String originalText;
    private String referenceText;
    /**
     * Parsed in onCreateView from the "reference" argument string. It is also used for export
     * names and for the formatted reference sent with shares.
     */
    private Reference reference;
    /**
     * Collection looked up by the reference's collection id; it may be null, and then entry stays
     * null and the font falls back to the app default.
     */
    private Bible project;
    private Publication entry;
    /**
     * Mutable source of every style, layout and image choice. loadTextDefaults replaces the whole
     * object, so never hold a reference to it across that call.
     */
    private PassageRange settings;
    /**
     * Snapshot of settings taken at the end of each drawPreview. Null forces the blur and the
     * brightness, contrast and saturation pass to be recomputed, which is why it is cleared
     * whenever the base picture is reloaded.
     */
    private PassageRange previousSettings;
    private ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher;
    private TypefaceHolder currentFont;

    /**
     * Loaded from assets on the first draw that has a watermark and reused after that; it is never
     * reloaded.
     */
    private Bitmap watermarkBitmap;
    private TextOnImageRenderer renderer;
    private Bitmap baseBitmap;
    private Bitmap blurredBaseBitmap; // set by Glide once the blur has been applied
    private Bitmap resizedBaseBitmap; // base image with brightness, contrast and saturation applied
    private Bitmap previewBitmap;    // the display bitmap compositing everything together

    /**
     * When true, the next drawPreview fits the text size to the picture and recenters the text
     * vertically. It is set after a new background or for external settings, and cleared after
     * every draw.
     */
    private boolean needsAutoSize = true;
    private BackgroundAdapter backgroundAdapter;
    private FontAdapter fontAdapter;
    /**
     * One 361-by-1 strip with a pixel per hue degree. Both hue bars share it and stretch it when
     * drawing.
     */
    private Bitmap hueStripBitmap;
    private Bitmap textHueBitmap;
    private Bitmap textSatSourceBitmap;
    private Bitmap textSatBitmap;
    /**
     * Last saturation picked in the text colour box. It is kept because pure black has no
     * saturation of its own in HSV, so the cursor would otherwise jump to the left edge.
     */
    private float textSaturation = 0;
    private Bitmap highlightHueBitmap;
    private Bitmap highlightSatSourceBitmap;
    private Bitmap highlightSatBitmap;
    /**
     * Starting hue of the highlight picker, in degrees; the matching saturation starts at full.
     */
    private int highlightHue = 45;
    private float highlightSaturation = 1.0f;
    /**
     * Holds the position of the highlight colour tab, the only tab where a tap selects a word. It
     * shifts by one when the font tab is left out.
     */
    private int colorTabIndex = -1; // set during buildTabs()

    private ImageView textSatPickerView;
    private ImageView textHuePickerView;
    private ImageView highlightSatPickerView;
    private ImageView highlightHuePickerView;

    // Button variables
    private ValueSlider TextSizeSlider;
    private ValueSlider LineSpacingSlider;
    private ValueSlider LetterSpacingSlider;
    private ValueSlider TextOpacitySlider;
    private ValueSlider HighlightOpacitySlider;
    private ValueSlider TextWidthSlider;
    private ValueSlider shadowSizeSlider;
    private ImageButton alignLeftButton;
    private ImageButton alignCenterButton;
    private ImageButton alignRightButton;
    private ImageButton boldButton;
    private ImageButton italicButton;
    private ImageButton shadowButton;
    private ImageButton noShadowButton;
    private ImageButton glowButton;
    private ImageButton referenceBoldButton;
    private ImageButton referenceItalicButton;
    private ImageButton uppercaseButton;
    private ImageButton lowercaseButton;

    /**
     * Word index as counted by findWordRange and by the renderer's measured boxes; -1 means no
     * word is selected.
     */
    private int selectedWordIndex = -1;

    private int selectedTabIndex = 0;


    /**
     * Where the current touch went down. touchMoved compares the pointer against it to tell a tap
     * from a drag.
     */
    private float touchDownX = 0;
    private float touchDownY = 0;
    private boolean touchMoved = false;


    /**
     * Upper end of the text size slider, in percent. Auto-fit sets it to the size that first fills
     * about 90% of the height, while settings keep the smaller fitted size.
     */
    private float textSize = 13f;
    private int textHue = 0;

    private ValueSlider brightnessSlider;
    private ValueSlider contrastSlider;
    private ValueSlider saturationSlider;
    private ValueSlider blurSlider;

    private List<ImageView> iconViews = new ArrayList<>();
    private TextView highlightLabel;

    // Gesture drag/pinch
    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * True from pinch begin to pinch end. While set, drags do not move the text and taps do not
     * select words.
     */
    private boolean scaling = false;

    /**
     * Pixel height of the drawn text, taken from the synchronous draw or from the cached layer's
     * reported height; onScroll uses it to keep the text above the bottom margin.
     */
    private int textHeight;
    /**
     * Guard so that only one draw is in progress at a time. renderPreview sets it and drawPreview
     * clears it. While a Glide blur is pending it stays true, so further renderPreview calls
     * return at once until the blur callback draws.
     */
    private boolean needsRender = false;

    private TextEditListener textEditListener = null;

    // Bitmap cache and async rendering
    private Bitmap cachedPreviewBitmap;
    /**
     * Text height that came with cachedPreviewBitmap; zeroed whenever the cache is dropped.
     */
    private int previewHeight = 0;
    /**
     * Ids grow by one with each request. pendingRequestId is the id still awaited, and 0 means
     * none is in flight.
     */
    private int requestCounter = 0;
    private int pendingRequestId = 0;
    /**
     * Render key of the layer now in cachedPreviewBitmap. pendingText holds the key of the request
     * in flight, and queuedText the newest key waiting to be sent.
     */
    private String lastRenderedKey = null;
    private String pendingText = null;
    private boolean touchActive = false;
    private String queuedText = null;
    /**
     * SystemClock.uptimeMillis of the last request sent, used by the 40 ms throttle in
     * queueRender.
     */
    private long lastRequestTime = 0L;
    /**
     * The single delayed flush posted on previewView, or null; scheduleRender uses it to avoid
     * posting twice.
     */
    private Runnable pendingRenderTask = null;

    private ValueSlider referenceTextSizeSlider;

    /**
     * Posts at most one delayed flushQueuedText on the preview view. Calls made while one is
     * pending are ignored, so the first delay wins. The field is cleared inside run before
     * flushing, so the flush itself may schedule a new task.
     */
    private void scheduleRender(long delayMs) {
        if (pendingRenderTask != null)
            return;
        if (previewView == null)
            return;
        // The delay is raised to at least 1 ms, so a zero or negative delay still posts instead of
        // running inline.
        long safeDelay = Math.max(1, delayMs);
        pendingRenderTask = new Runnable() {
            @Override
            public void run() {
                pendingRenderTask = null;
                flushQueuedText();
            }
        };
        previewView.postDelayed(pendingRenderTask, safeDelay);
    }

    private PassageRange getSettings() {
        return settings;
    }

    /**
     * Truncates toward zero. For example, progress 33 on the line spacing range -20..100 gives -20
     * + 39.6 = 19.6, which becomes 19.
     */
    private int mapPercentToInt(int progress, float min, float max) {
        return (int)mapPercent(progress, min, max);
    }

    /**
     * Maps slider progress 0..100 linearly onto min..max, so progress 50 on the opacity range
     * 50..100 gives 75. setSliderProgress is its inverse.
     */
    private float mapPercent(int progress, float min, float max) {
        return min + (progress * (max - min) / 100f);
    }

    private float getMinTextSizePercent() {
        return 3f;
    }

    private float getCurrentTextSize() {
        return textSize;
    }

    /**
     * Needs previewBitmap to exist. For example, 10% of a 1080-pixel-wide preview is 108 pixels.
     */
    private int percentToPixelsX(float percent) {
        return (int)(percent * previewBitmap.getWidth() / 100f);
    }

    public int percentToPixelsY(float percent) {
        return (int)(percent * previewBitmap.getHeight() / 100f);
    }

    /**
     * Inverse of percentToPixelsX, measured against the preview bitmap's width; 108 pixels of 1080
     * gives back 10%.
     */
    public float pxToPercentX(int px) {
        return (float)(px * 100.0 / previewBitmap.getWidth());
    }

    public float pxToPercentY(int px) {
        return (float)(px * 100.0 / previewBitmap.getHeight());
    }

    private EditorPresenter getPresenter() {
        return (EditorPresenter)getApp().getPresenter();
    }

    /**
     * Replaces both the working text and the original text, so earlier word case edits are lost.
     * It writes them and the current settings into the arguments, so a recreated view sees them.
     * Drawing goes through renderPreview, which does nothing while another draw is pending.
     */
    public void setText(String text, String refText) {
        this.text = text;
        this.originalText = text;
        this.referenceText = refText;
        Bundle args = getArguments();
        if (args != null) {
            args.putString("text", this.text);
            args.putString("original-text", this.originalText);
            args.putString("ref-text", this.referenceText);
            saveSettingsToBundle(args, getSettings());
        }
        renderPreview();
    }

    /**
     * Only strings are stored. The reference is kept as its reference string and parsed again in
     * onCreateView, and with a null reference the "reference" key is absent.
     */
    public static TextOnImageFragment newInstance(Reference reference, String text, String referenceText) {
        TextOnImageFragment fragment = new TextOnImageFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putString("original-text", text);
        args.putString("ref-text", referenceText);
        if (reference != null)
            args.putString("reference", reference.getReferenceString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the given settings and flags them as external. onCreateView then resets the text size
     * to the default, turns off reduce-to-fit and auto-fits on the first draw; resetSettings
     * clears the flag, so later recreations keep the user's edits.
     */
    public static TextOnImageFragment newInstanceWithSettings(Reference reference, String text, String referenceText, PassageRange settings) {
        TextOnImageFragment fragment = newInstance(reference, text, referenceText);
        Bundle args = fragment.getArguments();
        if (args != null && settings != null) {
            saveSettingsToBundle(args, settings);
            args.putBoolean("settings-external", true);
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity activity = (Activity)context;
            // A host that does not implement the callbacks fails here at attach time instead of on
            // first use.
            try {
                this.textEditListener = (TextEditListener)activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() +" must implement OnSelectedTextListener");
            }
        }
    }

    /**
     * Order matters here. Defaults are loaded before saved values overwrite them, and the font is
     * loaded after the settings exist. Tabs are built before refreshAll, which reads the sliders,
     * and the layout is sized before the first render.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.fragment_text_on_image, container, false);

        // Read text from arguments
        Bundle args = getArguments();
        if (args != null) {
            text = args.getString("text");
            originalText = args.getString("original-text", text);
            referenceText = args.getString("ref-text");
            String referenceString = args.getString("reference");
            reference = new Reference(referenceString);
            // Looks up the collection from the reference. When it is null, entry stays null and
            // later font and edit features fall back or stay off.
            project = getStorage().getCollection(reference.getCollectionId());
            if (project != null)
                entry = project.getBook(reference.getBookId());
        }
        // loadTextDefaults creates a fresh settings object, so it must run before restoreSettings
        // copies any stored values into it.
        loadTextDefaults();
        boolean settingsSaved = restoreSettings(args);
        boolean settingsExternal = args != null && args.getBoolean("settings-external", false);
        // External settings keep their layout and colours but restart the text size from the
        // default, so auto-fit can size the text for this picture.
        if (settingsExternal)
            resetSettings(args);
        // Forces the first draw to compute the blur and image adjustments from scratch.
        previousSettings = null;
        loadFont();

        // Registered before the view is set up, so the picker launcher already exists when the
        // image tab offers a pick.
        registerPhotoPicker();
        setupRootView(rootView);

        previewView = rootView.findViewById(IdRes.image_preview);
        previewView.setAdjustViewBounds(true);

        // The touch trackers run before the detectors, so touchMoved and touchActive reflect this
        // event when isTapGesture checks it. Returning true keeps the whole gesture stream coming
        // to this view.
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                trackTouchMove(event);
                trackTouchUp(event);
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);
                if (isTapGesture(event))
                    selectWordAt(event);
                return true;
            }
        });

        // Created after the listener is attached, but before any touch can arrive, since the view
        // is not yet shown.
        gestureDetector = new GestureDetectorCompat(previewView.getContext(), new PreviewGestureListener());
        scaleDetector = new ScaleGestureDetector(previewView.getContext(), new PreviewScaleListener());

        buildTabs();
        refreshAll();
        ensureRenderer();
        // Auto-fit runs when nothing was saved or when the settings came from outside; saved
        // in-app settings keep their size.
        needsAutoSize = !settingsSaved || settingsExternal;
        updateImageLayout();
        renderPreview();

        return rootView;
    }

    /**
     * Marks the touch as moved once it passes the system touch slop on either axis. For example,
     * with a slop of 24 px, a 30 px sideways move counts as a drag. A second finger or a cancel
     * also counts as moved, so a pinch never selects a word.
     */
    private void trackTouchMove(MotionEvent event) {
        if (event == null)
            return;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
            touchMoved = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            int slop = ViewConfiguration.get(previewView.getContext()).getScaledTouchSlop();
            float dx = Math.abs(event.getX() - touchDownX);
            float dy = Math.abs(event.getY() - touchDownY);
            if (dx > slop || dy > slop)
                touchMoved = true;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
            touchMoved = true;
        }
    }

    /**
     * Any down or move marks a touch as active. On release, one fresh render runs; with
     * touchActive now false, queueRender sends without the 40 ms throttle.
     */
    private void trackTouchUp(MotionEvent event) {
        if (event == null)
            return;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_POINTER_DOWN) {
            touchActive = true;
            return;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP) {
            boolean wasActive = touchActive;
            touchActive = false;
            if (wasActive)
                renderPreview();
        }
    }

    /**
     * A word is selected only on release, only on the highlight tab, and only when the finger
     * neither moved past the slop nor pinched.
     */
    private boolean isTapGesture(MotionEvent event) {
        return (event != null && event.getActionMasked() == MotionEvent.ACTION_UP && isColorTabSelected() && !touchMoved && !scaling);
    }

    private boolean isColorTabSelected() {
        return colorTabIndex >= 0 && selectedTabIndex == colorTabIndex;
    }

    /**
     * Settings are saved before resetState, so the arguments hold the latest edits when the view
     * is rebuilt.
     */
    @Override
    public void onDestroyView() {
        saveSettingsToArguments();
        resetState();
        super.onDestroyView();
    }

    @Override
    public int getPreferredHeightPercent() {
        return 75;
    }

    /**
     * Releases the async renderer and clears every piece of request bookkeeping and the cached
     * text layer. The base and preview bitmaps are left alone; recycleBaseBitmaps handles those.
     * ensureRenderer also calls this on every draw while write permission is missing.
     */
    private void resetState() {
        if (previewView != null && pendingRenderTask != null)
            previewView.removeCallbacks(pendingRenderTask);
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        clearPreviewBitmap();
        previewHeight = 0;
        requestCounter = 0;
        pendingRequestId = 0;
        lastRenderedKey = null;
        pendingText = null;
        queuedText = null;
        lastRequestTime = 0L;
        pendingRenderTask = null;
    }

    /**
     * Recolours everything after a theme change. It does nothing before onCreateView has built the
     * view.
     */
    @Override
    public void refreshControls() {
        if (rootView == null)
            return;
        refreshTabColors();
        refreshSliderColors();
        applyIconTint();
        refreshToolbar();
        refreshAdapters();
        refreshPreviews();
    }

    /**
     * Space, zero-width space and newline split words. Tabs and other whitespace count as part of
     * a word.
     */
    private boolean isWordSeparator(char c) {
        return (c == ' ' || c == '\u200B' || c == '\n');
    }

    /**
     * Returns "" when no word is selected, the text is empty, or the index is past the last word.
     */
    private String getSelectedWord() {
        if (selectedWordIndex < 0 || !StringUtils.isNotEmpty(text))
            return "";
        int[] range = findWordRange(text, selectedWordIndex);
        if (range == null)
            return "";
        return text.substring(range[0], range[1]);
    }

    /**
     * Tints the icon with the accent colour when the option is on, and grey when it is off.
     */
    private void setToggleIcon(ImageButton button, int iconRes, boolean enabled) {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), iconRes, null);
        int tint = enabled ? getAccentColor() : Color.GRAY;
        button.setImageDrawable(BitmapUtil.tintDrawable(drawable, tint));
    }

    private void applyIconTint() {
        int tint = getDefaultTextColor();
        for (ImageView iconView : iconViews) {
            if (iconView != null)
                iconView.setColorFilter(tint);
        }
    }

    /**
     * Pushes the current accent and text colours into both list adapters and redraws them; an
     * adapter whose tab was not built is skipped.
     */
    private void refreshAdapters() {
        if (backgroundAdapter != null) {
            backgroundAdapter.setHighlightColor(getAccentColor());
            backgroundAdapter.notifyDataSetChanged();
        }
        if (fontAdapter != null) {
            fontAdapter.setAccentColor(getAccentColor());
            fontAdapter.setTextColor(getTextColorSetting());
            fontAdapter.notifyDataSetChanged();
        }
        if (highlightLabel != null)
            highlightLabel.setTextColor(getDefaultTextColor());
    }

    /**
     * Only the tab at the selected position gets the accent tint; every other icon gets the fixed
     * grey.
     */
    private void refreshTabColors() {
        TabLayout tabLayout = rootView.findViewById(IdRes.tab_layout);
        if (tabLayout == null)
            return;
        tabLayout.setSelectedTabIndicatorColor(getAccentColor());
        tabLayout.setBackgroundColor(getThemeColor("ImageTabsBackgroundColor", Color.WHITE));
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null)
                continue;
            Drawable icon = tab.getIcon();
            if (icon != null) {
                icon.setColorFilter(createTint(i == tabLayout.getSelectedTabPosition() ? getSelectedTabColorValue() : getUnselectedTabColorValue()));
            }
        }
    }

    /**
     * Reads the same theme key as getTextColorSetting but falls back to dark grey, where that one
     * falls back to black.
     */
    private int getDefaultTextColor() {
        return getThemeColor("TextColor", Color.DKGRAY);
    }

    /**
     * Accent is the slider progress colour, so tab indicators, toggles and adapters match the
     * sliders.
     */
    private int getAccentColor() {
        return getSliderProgressColor();
    }

    private int getSliderBarColor() {
        return getThemeColor("SliderBarColor", Color.LTGRAY);
    }

    private int getSliderProgressColor() {
        return getThemeColor("SliderProgressColor", Color.GRAY);
    }

    private int getTextColorSetting() {
        return getThemeColor("TextColor", Color.BLACK);
    }

    /**
     * Looks the key up under the current colour theme, and passes the fallback to
     * BitmapUtil.parseColor for when the value does not parse.
     */
    private int getThemeColor(String key, int fallback) {
        String value = getStorage().getAppSettings().getColors().getColor(key, getStorage().getAppSettings().getColorTheme());
        return BitmapUtil.parseColor(value, fallback);
    }

    /**
     * SRC_IN keeps the icon's shape from its alpha and replaces its colours with the given one.
     */
    private ColorFilter createTint(int color) {
        return BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_IN);
    }

    /**
     * Uses the first watermark asset listed in the config's image types, or null when there is
     * none, which turns the watermark off.
     */
    private String getWatermarkPath() {
        AssetList overlays = getConfig().getImageTypes().findAssets("watermark");
        if (overlays == null || overlays.isEmpty())
            return null;
        return ((Artwork)overlays.get(0)).getFilename();
    }

    private AssetList getBackgroundImages() {
        return getStorage().getSettings().getImageTypes().findAssets("background");
    }

    private boolean isPhotoPickerAvailable() {
        return ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getContext());
    }

    /**
     * Scales the watermark to a set share of the preview width, keeping its aspect ratio, then
     * places it with TextPosition. For example, width share 20 on a 1080-pixel preview gives 216
     * pixels, and a 400-by-100 watermark then becomes 54 pixels tall.
     */
    private void drawWatermark(Canvas canvas) {
        String filename = getWatermarkPath();
        if (!StringUtils.isNotEmpty(filename))
            return;

        // Load and cache the watermark bitmap
        if (watermarkBitmap == null)
            watermarkBitmap = BitmapUtil.loadAsset(getAppContext(), filename);

        // Read layout config from catalog
        Catalog catalog = getCatalog();
        // The margin, the width share and the corner all come from catalog keys, so placement
        // changes without touching code.
        int margin = catalog.getInt("text-on-image-watermark-margin");
        int widthPct = catalog.getInt("text-on-image-watermark-width");
        TextPosition position = TextPosition.fromKey(catalog.getString("text-on-image-watermark-position"));

        // Scale to the configured share of the image width, keeping the aspect ratio
        int canvasWidth = previewBitmap.getWidth();
        int canvasHeight = previewBitmap.getHeight();
        int drawWidth = canvasWidth * widthPct / 100;
        int drawHeight = (int)((double)watermarkBitmap.getHeight() / watermarkBitmap.getWidth() * drawWidth);

        Point anchorPoint = TextPosition.computePosition(position, canvasWidth, canvasHeight, drawWidth, drawHeight, margin);
        Rect destRect = new Rect();
        destRect.set(anchorPoint.getX(), anchorPoint.getY(), anchorPoint.getX() + drawWidth, anchorPoint.getY() + drawHeight);
        canvas.drawBitmap(watermarkBitmap, null, destRect, null);
    }

    /**
     * Starts a draw unless one is pending. It loads the base picture when missing, starts a Glide
     * blur when the blur is on and has changed, and otherwise draws at once with either the stored
     * blurred bitmap or the plain base.
     */
    private void renderPreview() {
        // If rendering is already queued, we don't need to schedule it again
        if (needsRender)
            return;

        // Mark as needing render
        needsRender = true;

        // Get current settings
        PassageRange settings = getSettings();

        // Load the base, unblurred image if it isn't loaded yet
        if (baseBitmap == null) {
            // resolveImagePath may first pick a random background and apply its text area, so
            // settings can change during this switch.
            switch (settings.getImageLocation()) {
                case ASSETS:
                    baseBitmap = BitmapUtil.loadAsset(getAppContext(), resolveImagePath());
                    break;
                case STORAGE:
                    baseBitmap = BitmapFactory.decodeFile(resolveImagePath());
                    break;
                default:
                    break;
            }
            // Any load failure, including an empty file name, falls back to a black 1080-pixel
            // square so the rest of the pipeline always has a bitmap.
            if (baseBitmap == null) {
                baseBitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                new Canvas(baseBitmap).drawColor(Color.BLACK);
            }
            // A new base means earlier adjusted and blurred results no longer apply.
            previousSettings = null;
        }
        if (baseBitmap == null)
            return;

        // Apply blur if needed
        int blurPercent = Math.max(0, Math.min(100, settings.getBlur()));
        // The blur is re-run only when it is on and its value differs from the last drawn one, or
        // when no snapshot exists; an unchanged blur reuses blurredBaseBitmap.
        if (blurPercent > 0 && (previousSettings == null || settings.getBlur() != previousSettings.getBlur())) {
            // Radius grows with the picture's shorter side and is clamped to 1..50. For example, a
            // 1080-pixel side at blur 5 gives 1080 × 5 / 200 = 27, while blur 10 gives 54 and is
            // clamped to 50.
            int blurRadius = Math.max(1, Math.min(50, Math.round(Math.min(baseBitmap.getWidth(), baseBitmap.getHeight()) * blurPercent / 200.0f)));
            ((RequestBuilder)Glide.with(getHostActivity())
                    .asBitmap()
                    .load(baseBitmap)
                    .transform(new BlurTransformation(blurRadius, 0.33f)))
                    .listener(new RequestListener() {
                        // Not a Glide override but a typed helper that onResourceReady calls. The
                        // bitmap is stored and drawn on the main thread, and returning false lets
                        // Glide finish its normal handling.
                        public boolean onBitmapReady(final Bitmap resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    blurredBaseBitmap = resource;
                                    drawPreview(blurredBaseBitmap);
                                }
                            });
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    drawPreview(baseBitmap);
                                }
                            });
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return onBitmapReady((Bitmap)resource, model, target, dataSource, isFirstResource);
                        }
                    })
                    .submit();
            // Returns without drawing; needsRender stays set until one of the Glide callbacks
            // calls drawPreview.
            return;
        }
        if (settings.getBlur() > 0)
            drawPreview(blurredBaseBitmap);
        else
            drawPreview(baseBitmap);
    }

    /**
     * Builds previewBitmap in layers: the base picture, possibly adjusted, then the watermark,
     * then the text. It optionally auto-fits the text size first. It then snapshots the settings
     * and shows the bitmap. The guard drops calls that arrive after a draw has already finished.
     */
    private void drawPreview(Bitmap baseBitmap) {
        if (!needsRender)
            return;
        PassageRange settings = getSettings();

        // Get the base, possibly altered image
        Bitmap baseImage;
        if (getSettings().hasImageAdjustments()) {
            // Brightness, contrast and saturation are recomputed only when one of them or the blur
            // changed since the last draw, or when no snapshot exists.
            if (previousSettings == null || settings.getBlur() != previousSettings.getBlur() || settings.getBrightness() != previousSettings.getBrightness() ||
                settings.getContrast() != previousSettings.getContrast() || settings.getSaturation() != previousSettings.getSaturation())
            {
                recycleResizedBase();
                resizedBaseBitmap = BitmapUtil.adjust(baseBitmap, settings.getContrast(), settings.getBrightness(), settings.getSaturation());
            }
            baseImage = resizedBaseBitmap;
        } else
            baseImage = this.baseBitmap;

        // Create the final, composite preview bitmap
        if (previewBitmap == null) {
            Bitmap.Config config = baseImage.getConfig();
            if (config == null)
                config = Bitmap.Config.ARGB_8888;
            try {
                previewBitmap = Bitmap.createBitmap(baseImage.getWidth(), baseImage.getHeight(), config);
            } catch (OutOfMemoryError e) {
                previewBitmap = Bitmap.createBitmap(baseImage.getWidth()/2, baseImage.getHeight()/2, Bitmap.Config.RGB_565);
            }
        }

        // Draw the base image into it
        Canvas canvas = new Canvas(previewBitmap);
        // When sizes match, the base is copied directly; otherwise it is stretched into the
        // preview's rectangle.
        if (baseImage.getWidth() == previewBitmap.getWidth())
            canvas.drawBitmap(baseImage, 0, 0, null);
        else {
            Rect inRect = new Rect();
            inRect.set(0, 0, previewBitmap.getWidth()-1, previewBitmap.getHeight()-1);
            canvas.drawBitmap(baseImage, null, inRect, null);
        }
        int imageHeight = previewBitmap.getHeight();
        // The renderer, the measuring code and the render key all read the pixel size from
        // settings, so it is written before any text work.
        settings.setImageWidth(previewBitmap.getWidth());
        settings.setImageHeight(imageHeight);

        // Draw the overlays
        drawWatermark(canvas);

        if (StringUtils.isNotEmpty(this.text)) {
            // Fit the text size to the available height
            if (needsAutoSize) {
                boolean hasTextArea = settings.hasTextArea();
                int effectiveHeight = Math.max(1, hasTextArea ? settings.getTextAreaHeightPx() : imageHeight);
                float maxSizePct = hasTextArea ? 100f : 80f;
                float targetSizePct = 90f;

                // The text height is measured against the text area height when the background
                // defines one, and otherwise against the full picture height.
                float heightPct = (measureTextHeight() * 100f) / effectiveHeight;
                while (heightPct > maxSizePct && settings.getTextSize() > getMinTextSizePercent()) {
                    settings.setTextSize(SizeUnit.PERCENT, Math.max(getMinTextSizePercent(), settings.getTextSize() - 0.5f));
                    heightPct = (measureTextHeight() * 100f) / effectiveHeight;
                }

                float minSizePct = settings.getTextSize();
                while (heightPct < targetSizePct) {
                    settings.setTextSize(SizeUnit.PERCENT, settings.getTextSize() + 2f);
                    heightPct = (measureTextHeight() * 100f) / effectiveHeight;
                }
                // The grown size is kept only as the slider maximum; settings go back to the size
                // the first loop left.
                textSize = settings.getTextSize();
                settings.setTextSize(SizeUnit.PERCENT, minSizePct);
                setSliderProgress(TextSizeSlider, settings.getTextSize(), getMinTextSizePercent(), getCurrentTextSize());
                // Without a text area the text is moved to the top and centred vertically; with a
                // text area the area's own placement is kept.
                if (!settings.hasTextArea())
                    settings.setY(SizeUnit.PERCENT, 0f);
                settings.setVerticalAlignment(VerticalAlignment.CENTER);
            }

            // Draw the cached text
            ensureRenderer();
            // A render key exists only while the async renderer may run; with no key, the text is
            // always drawn synchronously below.
            String renderKey = isCacheEnabled() ? buildRenderKey(settings, this.text, referenceText) : null;
            // A cache hit needs the same key and the same pixel size. cacheReady drops the key
            // test, so a stale layer of the right size is shown while a new one is requested.
            boolean cacheMatches = renderKey != null && renderKey.equals(lastRenderedKey) && cachedPreviewBitmap != null &&
                    cachedPreviewBitmap.getWidth() == previewBitmap.getWidth() &&
                    cachedPreviewBitmap.getHeight() == previewBitmap.getHeight();
            boolean cacheReady = renderKey != null && cachedPreviewBitmap != null &&
                    cachedPreviewBitmap.getWidth() == previewBitmap.getWidth() &&
                    cachedPreviewBitmap.getHeight() == previewBitmap.getHeight();
            if (cacheMatches) {
                canvas.drawBitmap(cachedPreviewBitmap, 0, 0, null);
                textHeight = previewHeight;
            } else if (cacheReady) {
                canvas.drawBitmap(cachedPreviewBitmap, 0, 0, null);
                textHeight = previewHeight;
                if (renderer != null)
                    queueRender(renderKey);
            } else {
                // No usable layer, so the text is drawn synchronously now, and a request is queued
                // so the async layer can replace it.
                textHeight = getTextRenderer().drawText(canvas, getSettings(), currentFont, text, referenceText);
                if (renderKey != null && renderer != null)
                    queueRender(renderKey);
            }
        }

        // All flags are cleared and the snapshot is taken after drawing, so the next call compares
        // against what was actually shown.
        needsAutoSize = false;
        needsRender = false;
        if (previousSettings == null)
            previousSettings = new PassageRange();
        previousSettings.copyFrom(settings);

        // Display
        Activity activity = getActivity();
        if (activity != null ) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    previewView.setImageBitmap(previewBitmap);
                    previewView.requestLayout();
                }
            });
        }
    }

    /**
     * Recycles the adjusted base and forgets it; the next draw with adjustments builds a new one.
     */
    private void recycleResizedBase() {
        if (resizedBaseBitmap != null) {
            resizedBaseBitmap.recycle();
            resizedBaseBitmap = null;
        }
    }

    private boolean isCacheEnabled() {
        return hasPermission();
    }

    /** Rendered pictures are kept in shared storage: the app may write there. */
    private boolean hasPermission() {
        return getPermissionHelper().hasPermission(Permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Joins every setting that shapes the text layer, plus the text and reference, with '|'.
     * Background choice, blur and image adjustments are left out, so changing them reuses the
     * cached layer. A new text style setting must be added here as well as in buildSettingsJson,
     * or stale layers will be reused.
     */
    private String buildRenderKey(PassageRange settings, String text, String referenceText) {
        return settings.getImageWidth() + "|" +
                settings.getImageHeight() + "|" +
                settings.getX() + "|" +
                settings.getYPx() + "|" +
                settings.getYUnit() + "|" +
                settings.getVerticalAlignment() + "|" +
                settings.getTextWidth() + "|" +
                settings.getTextAlignment() + "|" +
                settings.hasTextArea() + "|" +
                settings.getTextAreaHeightPx() + "|" +
                settings.getLineSpacing() + "|" +
                settings.getLineSpacingUnit() + "|" +
                settings.getMaxLines() + "|" +
                settings.getTextColor() + "|" +
                settings.getTextOpacity() + "|" +
                settings.getFontFamily() + "|" +
                settings.getHighlightWordsColor() + "|" +
                settings.getHighlightWordsOpacity() + "|" +
                serializeHighlightColors(settings) + "|" +
                serializeHighlightOpacities(settings) + "|" +
                settings.getTextSizePx() + "|" +
                settings.getLetterSpacing() + "|" + settings.isBold() + "|" +
                settings.isItalic() + "|" +
                settings.getShadowEffect() + "|" +
                settings.getShadowSize() + "|" +
                settings.isReferenceDisplayed() + "|" +
                settings.isReferenceBold() + "|" +
                settings.isReferenceItalic() + "|" +
                settings.getReferenceTextSize() + "|" +
                text + "|" +
                referenceText;
    }

    /**
     * The request id is predicted as requestCounter + 1, matching the id sendRenderRequest assigns
     * right after. A JSONException yields "", which sendRenderRequest treats as nothing to send.
     */
    private String buildRequestJson() {
        try {
            PassageRange settings = getSettings();
            JSONObject json = new JSONObject();
            json.put("requestId", requestCounter + 1);
            json.put("text", text);
            json.put("reference", referenceText);
            json.put("settings", buildSettingsJson(settings));
            json.put("fontInfo", buildFontInfoJson(settings));
            return json.toString();
        } catch (JSONException ex) {
            return "";
        }
    }

    /**
     * Enums are sent by name. The text area height falls back to the full image height when the
     * background has no text area, so the receiver always gets a height.
     */
    private JSONObject buildSettingsJson(PassageRange settings) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("imageWidth", settings.getImageWidth());
        data.put("imageHeight", settings.getImageHeight());
        data.put("xPercent", settings.getX());
        data.put("yPx", settings.getYPx());
        data.put("yUnit", settings.getYUnit().name());
        data.put("verticalAlignment", settings.getVerticalAlignment().name());
        data.put("textWidthPercent", settings.getTextWidth());
        data.put("hasTextArea", settings.hasTextArea());
        data.put("textAreaHeightPx", settings.hasTextArea() ? settings.getTextAreaHeightPx() : settings.getImageHeight());
        data.put("textAlignment", settings.getTextAlignment().name());
        data.put("lineSpacing", settings.getLineSpacing());
        data.put("lineSpacingUnit", settings.getLineSpacingUnit().name());
        data.put("maxLines", settings.getMaxLines());
        data.put("textColor", settings.getTextColor());
        data.put("textOpacity", settings.getTextOpacity());
        data.put("highlightWordsColor", settings.getHighlightWordsColor());
        data.put("highlightWordsOpacity", settings.getHighlightWordsOpacity());
        data.put("highlightedWordColors", buildHighlightColorsJson(settings));
        data.put("highlightedWordOpacities", buildHighlightOpacitiesJson(settings));
        data.put("textSizePx", settings.getTextSizePx());
        data.put("letterSpacing", settings.getLetterSpacing());
        data.put("bold", settings.isBold());
        data.put("italic", settings.isItalic());
        data.put("shadowEffect", settings.getShadowEffect().name());
        data.put("shadowSize", settings.getShadowSize());
        data.put("referenceDisplayed", settings.isReferenceDisplayed());
        data.put("referenceBold", settings.isReferenceBold());
        data.put("referenceItalic", settings.isReferenceItalic());
        data.put("referenceTextSizePercent", settings.getReferenceTextSize());
        return data;
    }

    /**
     * Word indices become string keys, because JSON object keys must be strings.
     */
    private JSONObject buildHighlightColorsJson(PassageRange settings) throws JSONException {
        JSONObject colors = new JSONObject();
        for (Object item : settings.getHighlightedWordColors().entrySet()) {
            Map.Entry pair = (Map.Entry)item;
            colors.put(String.valueOf(pair.getKey()), pair.getValue());
        }
        return colors;
    }

    private JSONObject buildHighlightOpacitiesJson(PassageRange settings) throws JSONException {
        JSONObject opacities = new JSONObject();
        for (Object item : settings.getHighlightedWordOpacities().entrySet()) {
            Map.Entry pair = (Map.Entry)item;
            opacities.put(String.valueOf(pair.getKey()), pair.getValue());
        }
        return opacities;
    }

    /**
     * Resolves the regular, bold, italic and bold-italic faces of the family into bare file names.
     * A variant whose file matches the regular one, ignoring case, is sent as "". The rtl flag
     * comes from the regular face only.
     */
    private JSONObject buildFontInfoJson(PassageRange settings) throws JSONException {
        String fontFamily = settings.getFontFamily();
        FontFace normal = getConfig().getFonts().getFontFace(fontFamily, "normal", "normal");
        FontFace bold = getConfig().getFonts().getFontFace(fontFamily, "bold", "normal");
        FontFace italic = getConfig().getFonts().getFontFace(fontFamily, "normal", "italic");
        FontFace boldItalic = getConfig().getFonts().getFontFace(fontFamily, "bold", "italic");
        String normalFile = getFontFile(normal);
        String boldFile = getFontFile(bold);
        String italicFile = getFontFile(italic);
        String boldItalicFile = getFontFile(boldItalic);
        if (StringUtils.isNotEmpty(normalFile)) {
            if (normalFile.equalsIgnoreCase(boldFile))
                boldFile = "";
            if (normalFile.equalsIgnoreCase(italicFile))
                italicFile = "";
            if (normalFile.equalsIgnoreCase(boldItalicFile))
                boldItalicFile = "";
        }

        JSONObject fontInfo = new JSONObject();
        fontInfo.put("cssFamily", fontFamily);
        fontInfo.put("regularFile", normalFile);
        fontInfo.put("boldFile", boldFile);
        fontInfo.put("italicFile", italicFile);
        fontInfo.put("boldItalicFile", boldItalicFile);
        fontInfo.put("rtl", normal != null && normal.isRtl());
        return fontInfo;
    }

    /**
     * Returns "" for a missing face or file name, and otherwise strips the path down to the file
     * name.
     */
    private String getFontFile(FontFace face) {
        if (face == null || StringUtils.isEmpty(face.getFilename()))
            return "";
        return StringUtils.getFileName(face.getFilename());
    }

    /**
     * Changes only the hue. getHighlightHsv supplies the current saturation and value, with the
     * remembered saturation standing in when the colour is black.
     */
    private void applyHighlightHue(int hue) {
        float[] hsv = getHighlightHsv();
        hsv[0] = hue;
        int color = Color.HSVToColor(hsv);
        getSettings().setHighlightWordsColorRgb(color);
    }

    private void applyTextHue(int hue) {
        float[] hsv = getTextHsv();
        hsv[0] = hue;
        int color = Color.HSVToColor(hsv);
        getSettings().setTextColorRgb(color);
    }

    /**
     * Formats the reference through storage for the share dialogs; it is separate from
     * referenceText, which is drawn on the picture.
     */
    private String getReferenceText() {
        return getStorage().formatReference(project, reference);
    }

    /**
     * Maps the touch into bitmap pixels and asks the renderer for each word's box. It takes the
     * first box that contains the point after growing every box by 1% of the picture width, about
     * 10.8 px at 1080. On a hit it records the word and drops the cached layer, so the highlight
     * redraws at once.
     */
    private void selectWordAt(MotionEvent event) {
        PointF point = mapTouchToImage(event);
        if (point == null)
            return;
        if (previewBitmap == null || StringUtils.isEmpty(text))
            return;
        PassageRange settings = getSettings();
        // measureLines lays out against these sizes, so they must match the preview before
        // measuring.
        settings.setImageWidth(previewBitmap.getWidth());
        settings.setImageHeight(previewBitmap.getHeight());

        List<TextRenderer.PositionedBox> boxes = getTextRenderer().measureLines(settings, currentFont, text, referenceText);
        float touchSlop = previewBitmap.getWidth() * 0.01f;
        for (TextRenderer.PositionedBox box : boxes) {
            RectF bounds = new RectF(box.getBounds());
            bounds.inset(-touchSlop, -touchSlop);
            if (bounds.contains(point.x, point.y)) {
                selectedWordIndex = box.getIndex();
                settings.setSelectedWord(box.getIndex());
                refreshToolbar();
                clearPreviewBitmap();
                previewHeight = 0;
                lastRenderedKey = null;
                renderPreview();
                break;
            }
        }
    }

    /**
     * Undoes the view's image matrix, which holds the fit scaling and offset, to get bitmap
     * coordinates. It returns null when the matrix cannot be inverted or the point falls outside
     * the bitmap.
     */
    private PointF mapTouchToImage(MotionEvent event) {
        if (previewView == null || previewBitmap == null)
            return null;
        Matrix inverse = new Matrix();
        if (!previewView.getImageMatrix().invert(inverse))
            return null;
        float[] pts = new float[] { event.getX(), event.getY() };
        inverse.mapPoints(pts);
        if (pts[0] < 0 || pts[0] > previewBitmap.getWidth() || pts[1] < 0 || pts[1] > previewBitmap.getHeight())
            return null;
        return new PointF(pts[0], pts[1]);
    }

    /**
     * Returns the start and end, end exclusive, of the word at wordIndex, or null when there are
     * fewer words. Runs of separators count as one gap, and leading separators are skipped. For
     * example, in "In the  beginning", index 1 gives {3, 6}.
     */
    private int[] findWordRange(String value, int wordIndex) {
        int count = 0;
        int start = -1;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (isWordSeparator(c)) {
                if (start >= 0) {
                    if (count == wordIndex)
                        return new int[] { start, i };
                    count++;
                    start = -1;
                }
            } else if (start < 0) {
                start = i;
            }
        }
        if (start >= 0 && count == wordIndex)
            return new int[] { start, value.length() };
        return null;
    }

    /**
     * Needs at least one cased character. "123" has equal upper and lower forms, so it counts as
     * neither upper nor lower case. "ÉTÉ" counts as upper.
     */
    private boolean isUpperCaseWord(String value) {
        if (StringUtils.isNotEmpty(value)) {
            String upper = value.toUpperCase(Locale.getDefault());
            String lower = value.toLowerCase(Locale.getDefault());
            if (!upper.equals(lower) && value.equals(upper))
                return true;
        }
        return false;
    }

    private boolean isLowerCaseWord(String value) {
        if (StringUtils.isNotEmpty(value)) {
            String upper = value.toUpperCase(Locale.getDefault());
            String lower = value.toLowerCase(Locale.getDefault());
            if (!upper.equals(lower) && value.equals(lower))
                return true;
        }
        return false;
    }

    /**
     * Checks whether the word at the same index in originalText starts with a capital. The indices
     * line up because case changes never add or remove separators.
     */
    private boolean isWordCapitalized(int wordIndex) {
        if (StringUtils.isNotEmpty(originalText)) {
            int[] range = findWordRange(originalText, wordIndex);
            if (range != null) {
                String word = originalText.substring(range[0], range[1]);
                if (StringUtils.isNotEmpty(word) && Character.isUpperCase(word.charAt(0)))
                    return true;
            }
        }
        return false;
    }

    /**
     * Lowercases the word, but gives back its leading capital when the original word had one. For
     * example, "LORD" becomes "Lord" when the original was "Lord", and "lord" when it was "lord".
     */
    private String normalizeWordCase(String value, int wordIndex) {
        String lower = value.toLowerCase(Locale.getDefault());
        if (StringUtils.isNotEmpty(lower) && isWordCapitalized(wordIndex))
            return value.substring(0, 1).toUpperCase(Locale.getDefault()) + lower.substring(1);
        return lower;
    }

    /**
     * Replaces the selected word in text with its new case, writes the text and settings to the
     * arguments, and drops the cached layer so the change shows at once. It does nothing when no
     * word is selected or the case is already as asked.
     */
    private void changeWordCase(boolean uppercase) {
        if (selectedWordIndex < 0 || StringUtils.isEmpty(text))
            return;
        int[] range = findWordRange(text, selectedWordIndex);
        if (range == null)
            return;
        String original = text.substring(range[0], range[1]);
        String updated = uppercase ? original.toUpperCase(Locale.getDefault()) : normalizeWordCase(original, selectedWordIndex);
        if (original.equals(updated))
            return;

        text = text.substring(0, range[0]) + updated + text.substring(range[1]);
        Bundle args = getArguments();
        if (args != null) {
            args.putString("text", text);
            saveSettingsToBundle(args, getSettings());
        }
        refreshToolbar();
        clearPreviewBitmap();
        previewHeight = 0;
        lastRenderedKey = null;
        renderPreview();
    }

    /**
     * Copies the current highlight opacity onto the selected word only; with no selection, only
     * the general setting changes.
     */
    private void applyWordOpacity() {
        if (selectedWordIndex < 0)
            return;
        PassageRange settings = getSettings();
        settings.setHighlightedWordOpacity(selectedWordIndex, settings.getHighlightWordsOpacity());
    }

    /**
     * Copies the current highlight colour onto the selected word only.
     */
    private void applyWordColor() {
        if (selectedWordIndex < 0)
            return;
        PassageRange settings = getSettings();
        settings.setHighlightedWordColor(selectedWordIndex, settings.getHighlightWordsColor());
    }

    /**
     * Without write permission, all async state is reset, which happens on every draw, and text is
     * drawn only synchronously. Otherwise the renderer is created once, from the activity, the
     * root container and the view that createWebView(0) returns. A failure leaves it null, and
     * drawing falls back to synchronous.
     */
    private void ensureRenderer() {
        if (!isCacheEnabled()) {
            resetState();
            return;
        }
        if (renderer != null)
            return;
        FragmentActivity activity = getActivity();
        if (activity != null && rootView instanceof ViewGroup) {
            try {
                ViewGroup container = (ViewGroup)rootView;
                renderer = new TextOnImageRenderer(activity, container, createWebView(0));
            } catch (Exception ex) {
                renderer = null;
            }
        }
    }

    // While a touch is in progress, send at most one request at a time and no more than one every 40 ms
    private void queueRender(String renderKey) {
        if (renderer == null)
            return;
        if (renderKey.equals(lastRenderedKey) || renderKey.equals(pendingText))
            return;
        if (touchActive) {
            if (pendingRequestId > 0) {
                queuedText = renderKey;
                return;
            }
            long elapsed = SystemClock.uptimeMillis() - lastRequestTime;
            if (elapsed < 40) {
                queuedText = renderKey;
                scheduleRender(40 - elapsed);
                return;
            }
        }
        sendRenderRequest(renderKey);
    }

    /**
     * Builds the JSON before claiming the id, so an empty request consumes no id. A reply counts
     * only if its id is still the pending one.
     */
    private void sendRenderRequest(String renderKey) {
        String requestJson = buildRequestJson();
        if (StringUtils.isEmpty(requestJson))
            return;
        int requestId = requestCounter + 1;
        requestCounter = requestId;
        pendingRequestId = requestId;
        pendingText = renderKey;
        lastRequestTime = SystemClock.uptimeMillis();
        renderer.renderText(requestId, requestJson, new TextOnImageRenderer.RenderCallback() {
            @Override
            public void onError(int requestId) {
                // An id of -1 is treated as a failure of whatever request is pending. Either way,
                // the queue is flushed so a waiting key is not stuck.
                if (requestId == -1 || requestId == pendingRequestId) {
                    pendingRequestId = 0;
                    pendingText = null;
                }
                flushQueuedText();
            }

            @Override
            public void onResult(int requestId, Bitmap bitmap, int textHeight) {
                // A reply to a request that has since been replaced is recycled and ignored.
                if (requestId != pendingRequestId) {
                    if (bitmap != null)
                        bitmap.recycle();
                    return;
                }
                pendingRequestId = 0;
                lastRenderedKey = pendingText;
                pendingText = null;
                // The previous layer is recycled before the new one is stored, so only one cached
                // layer is held at a time.
                clearPreviewBitmap();
                cachedPreviewBitmap = bitmap;
                previewHeight = textHeight;
                // Redraws with the new layer, which now matches the key, then sends any key that
                // queued up meanwhile.
                renderPreview();
                flushQueuedText();
            }
        });
    }

    /**
     * Recycles cachedPreviewBitmap, the async text layer, and not previewBitmap.
     */
    private void clearPreviewBitmap() {
        if (cachedPreviewBitmap != null) {
            cachedPreviewBitmap.recycle();
            cachedPreviewBitmap = null;
        }
    }

    /**
     * Sends the queued key once no request is in flight. The key is consumed even when skipped
     * because it matches the shown layer. It goes back through queueRender, so the touch throttle
     * still applies.
     */
    private void flushQueuedText() {
        if (pendingRequestId > 0 || StringUtils.isEmpty(queuedText))
            return;
        String renderKey = queuedText;
        queuedText = null;
        if (renderKey.equals(lastRenderedKey))
            return;
        queueRender(renderKey);
    }

    /**
     * Reserves the bottom bar plus 220 dp for the tabs. If the rest of the screen is at least the
     * available height, the preview wraps its content; otherwise it is fixed to that rest, so the
     * tabs stay visible.
     */
    private void updateImageLayout() {
        int maxImageHeight = getAvailableHeight();
        int reservedHeight = getBottomBarHeight() + dp(220);
        int displayHeight = getDisplayHeight() - reservedHeight;
        // Use WRAP_CONTENT when image would fill available height
        LinearLayout.LayoutParams params;
        if (displayHeight >= maxImageHeight)
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        else
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, displayHeight);
        previewView.setLayoutParams(params);
    }

    /**
     * Tab order is image, font when more than one font exists, size, layout, text colour,
     * highlight, shadow, adjust, blur, and reference when reference text exists. colorTabIndex is
     * taken just before the highlight tab is added, so it is that tab's position. Swiping is off,
     * so pages change only through the tab strip.
     */
    private void buildTabs() {
        TabLayout tabLayout = rootView.findViewById(IdRes.tab_layout);
        CustomViewPager viewPager = rootView.findViewById(IdRes.view_pager);
        iconViews.clear();
        viewPager.setSwipeable(false);
        if (tabLayout == null)
            return;
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setSelectedTabIndicatorHeight(dp(4));
        tabLayout.setSelectedTabIndicatorColor(getAccentColor());
        tabLayout.setBackgroundColor(getThemeColor("ImageTabsBackgroundColor", Color.WHITE));

        List<TabHolder> tabs = new ArrayList<>();
        tabs.add(buildImageTab());
        if (hasMultipleFonts())
            tabs.add(buildFontTab());
        tabs.add(buildSizeTab());
        tabs.add(buildLayoutTab());
        tabs.add(buildTextColorTab());
        colorTabIndex = tabs.size();
        tabs.add(buildHighlightColorTab());
        tabs.add(buildShadowTab());
        tabs.add(buildAdjustTab());
        tabs.add(buildBlurTab());
        if (StringUtils.isNotEmpty(referenceText))
            tabs.add(buildReferenceTab());

        TabPagerAdapter pagerAdapter = new TabPagerAdapter(tabs);
        viewPager.setAdapter(pagerAdapter);
        // There are at most ten tabs, so a limit of ten keeps every page alive, and the slider and
        // button fields never point at destroyed views.
        viewPager.setOffscreenPageLimit(10);
        tabLayout.setupWithViewPager(viewPager);

        // Icons are set after setupWithViewPager creates the tabs; the first tab starts with the
        // selected tint.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setIcon(tabs.get(i).getIcon());
                Drawable icon = tab.getIcon();
                if (icon != null)
                    icon.setColorFilter(createTint(i == 0 ? getSelectedTabColorValue() : getUnselectedTabColorValue()));
            }
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Kept so isColorTabSelected can tell whether taps on the preview should select
                // words.
                selectedTabIndex = tab.getPosition();
                Drawable icon = tab.getIcon();
                if (icon != null)
                    icon.setColorFilter(createTint(getSelectedTabColorValue()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Drawable icon = tab.getIcon();
                if (icon != null)
                    icon.setColorFilter(createTint(getUnselectedTabColorValue()));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    private int getSelectedTabColorValue() {
        return getAccentColor();
    }

    private int getUnselectedTabColorValue() {
        // Fixed grey for unselected tab icons; it does not follow the colour theme.
        return Color.parseColor("#909090");
    }

    /**
     * A four-column grid of background assets. Position 0 opens the image picker; any other
     * position sets that asset, applies its text area, requests an auto-fit, and reloads the
     * bitmaps while keeping the text layer. needsRender is cleared first, so a blur still pending
     * for the old picture cannot block the new render.
     */
    private TabHolder buildImageTab() {
        LinearLayout layout = createVerticalLayout(0);
        TabHolder holder = new TabHolder(layout);
        holder.setIcon(ShareIconIds.ic_image);

        FragmentActivity activity = getActivity();
        if (activity == null)
            return holder;

        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setPadding(dp(1), dp(1), dp(1), dp(1));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));

        AssetList assets = getBackgroundImages();
        backgroundAdapter = new BackgroundAdapter(getActivity(), getStorage(), assets);
        backgroundAdapter.setHighlightColor(getAccentColor());
        backgroundAdapter.setOnItemClickListener(new BackgroundAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                needsRender = false;
                if (position == 0) {
                    pickImage();
                    return;
                }
                Artwork artwork = backgroundAdapter.getPageItem(position);
                getSettings().setImage(ImageSource.ASSETS, artwork.getFilename());
                applyBackgroundAsset(artwork);
                needsAutoSize = true;
                recycleBaseBitmaps(true);
                renderPreview();
            }
        });
        recyclerView.setAdapter(backgroundAdapter);
        layout.addView(recyclerView);
        setupScrollingView(recyclerView);

        return holder;
    }

    /**
     * Lists the font families the project offers for this entry, or none without a project.
     * Choosing one reloads the font before rendering, since drawing reads currentFont.
     */
    private TabHolder buildFontTab() {
        LinearLayout layout = createTabContainer();
        TabHolder holder = new TabHolder(layout);
        holder.setIcon(DrawableId.ic_font);

        FragmentActivity activity = getActivity();
        if (activity == null)
            return holder;

        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        FontList fontList = project != null ? project.getFontList(entry) : null;
        List<String> families = fontList != null ? fontList.getFamilies() : null;
        fontAdapter = new FontAdapter(recyclerView, getActivity(), getStorage(), families);
        fontAdapter.setTextColor(getTextColorSetting());
        fontAdapter.setAccentColor(getAccentColor());
        fontAdapter.setOnFontSelectedListener(new FontAdapter.OnFontSelectedListener() {
            @Override
            public void onFontSelected(View v, String family) {
                getSettings().setFontFamily(family);
                reloadFont();
                renderPreview();
            }
        });
        recyclerView.setAdapter(fontAdapter);
        layout.addView(recyclerView);
        setupScrollingView(recyclerView);

        return holder;
    }

    /**
     * Bold and italic toggles above the text size and letter spacing sliders.
     */
    private TabHolder buildSizeTab() {
        LinearLayout layout = createTabContainer();
        TabHolder holder = new TabHolder(layout);
        holder.setIcon(DrawableId.ic_text_size);
        addTextSizeButtons(layout);
        TextSizeSlider = createSlider(layout, DrawableId.ic_text_size);
        LetterSpacingSlider = createSlider(layout, ShareIconIds.ic_letter_spacing);
        return holder;
    }

    /**
     * Alignment buttons above the line spacing and text width sliders.
     */
    private TabHolder buildLayoutTab() {
        LinearLayout layout = createTabContainer();
        TabHolder holder = new TabHolder(layout);
        holder.setIcon(ShareIconIds.ic_align_center);

        addAlignButtons(layout);

        LineSpacingSlider = createSlider(layout, DrawableId.ic_line_spacing);

        TextWidthSlider = createSlider(layout, ShareIconIds.ic_text_width);

        return holder;
    }

    /**
     * A horizontal layout with a saturation and value box on the left and a hue bar with an
     * opacity slider on the right. Both pickers redraw on layout change, because their bitmaps
     * depend on the measured view size. A tap in the box sets the colour directly, while the hue
     * bar keeps the current saturation and value.
     */
    private TabHolder buildTextColorTab() {
        LinearLayout layout = createTabContainer();
        layout.setOrientation(LinearLayout.HORIZONTAL);
        applyInsetPadding(layout);

        TabHolder holder = new TabHolder(layout);
        holder.setIcon(ShareIconIds.ic_text_color);

        LinearLayout pickerColumn = new LinearLayout(getActivity());
        pickerColumn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.9f));
        pickerColumn.setPadding(dp(18), dp(6), dp(6), dp(12));
        pickerColumn.setOrientation(LinearLayout.VERTICAL);
        layout.addView(pickerColumn);

        pickerColumn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                refreshTextSatBox();
            }
        });

        textSatPickerView = new ImageView(getActivity());
        LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textSatPickerView.setLayoutParams(pickerParams);
        textSatPickerView.setScaleType(ImageView.ScaleType.FIT_XY);
        pickerColumn.addView(textSatPickerView);

        textSatPickerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only down and move pick a colour; any other action is passed on unhandled.
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE)
                    return false;
                int color = pickTextSatValue((int)event.getX(), (int)event.getY());
                getSettings().setTextColorRgb(color);
                refreshTextSatBox();
                renderPreview();
                return true;
            }
        });

        LinearLayout sliderColumn = new LinearLayout(getActivity());
        sliderColumn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.1f));
        sliderColumn.setPadding(0, dp(8), dp(10), 0);
        sliderColumn.setOrientation(LinearLayout.VERTICAL);
        layout.addView(sliderColumn);

        sliderColumn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                refreshTextHueBar();
            }
        });

        textHuePickerView = new ImageView(getActivity());
        LinearLayout.LayoutParams huePickerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textHuePickerView.setLayoutParams(huePickerParams);
        textHuePickerView.setScaleType(ImageView.ScaleType.FIT_XY);
        sliderColumn.addView(textHuePickerView);

        textHuePickerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE)
                    return false;
                // Stores the hue before applyTextHue, and the box is redrawn after, because both
                // read textHue.
                textHue = pickTextHue((int)event.getX());
                applyTextHue(textHue);
                refreshTextHueBar();
                refreshTextSatBox();
                renderPreview();
                return true;
            }
        });

        TextOpacitySlider = createSliderRow(sliderColumn, ShareIconIds.ic_opacity, dp(4), dp(12));

        return holder;
    }

    /**
     * Same picker layout as the text colour tab, under a label, with upper and lower case buttons
     * added below the opacity slider. Every pick also applies the colour to the selected word, if
     * there is one.
     */
    private TabHolder buildHighlightColorTab() {
        LinearLayout layout = createTabContainer();
        applyInsetPadding(layout);
        TabHolder holder = new TabHolder(layout);
        holder.setIcon(ShareIconIds.ic_highlight);

        addHighlightLabel(layout);

        LinearLayout baseRow = new LinearLayout(getActivity());
        baseRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        baseRow.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(baseRow);

        LinearLayout pickerColumn = new LinearLayout(getActivity());
        pickerColumn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.9f));
        pickerColumn.setPadding(dp(18), dp(6), dp(6), dp(12));
        pickerColumn.setOrientation(LinearLayout.VERTICAL);
        baseRow.addView(pickerColumn);

        pickerColumn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                refreshHighlightSatBox();
            }
        });

        highlightSatPickerView = new ImageView(getActivity());
        LinearLayout.LayoutParams satParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        highlightSatPickerView.setLayoutParams(satParams);
        highlightSatPickerView.setScaleType(ImageView.ScaleType.FIT_XY);
        pickerColumn.addView(highlightSatPickerView);

        highlightSatPickerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE)
                    return false;
                int color = pickHighlightSatValue((int)event.getX(), (int)event.getY());
                getSettings().setHighlightWordsColorRgb(color);
                applyWordColor();
                refreshHighlightSatBox();
                renderPreview();
                return true;
            }
        });

        LinearLayout sliderColumn = new LinearLayout(getActivity());
        sliderColumn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.1f));
        sliderColumn.setPadding(0, dp(8), dp(10), 0);
        sliderColumn.setOrientation(LinearLayout.VERTICAL);
        baseRow.addView(sliderColumn);

        sliderColumn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                refreshHighlightHueBar();
            }
        });

        highlightHuePickerView = new ImageView(getActivity());
        LinearLayout.LayoutParams huePickerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        highlightHuePickerView.setLayoutParams(huePickerParams);
        highlightHuePickerView.setScaleType(ImageView.ScaleType.FIT_XY);
        sliderColumn.addView(highlightHuePickerView);

        highlightHuePickerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE)
                    return false;
                highlightHue = pickHighlightHue((int)event.getX());
                applyHighlightHue(highlightHue);
                applyWordColor();
                refreshHighlightHueBar();
                refreshHighlightSatBox();
                renderPreview();
                return true;
            }
        });

        HighlightOpacitySlider = createSliderRow(sliderColumn, ShareIconIds.ic_opacity, dp(4), dp(12));
        addCaseButtons(sliderColumn);

        return holder;
    }

    /**
     * Brightness, contrast and saturation of the background picture; applySliderValue maps their
     * ranges.
     */
    private TabHolder buildAdjustTab() {
        LinearLayout layout = createTabContainer();
        TabHolder holder = new TabHolder(layout);
        holder.setIcon(ShareIconIds.ic_brightness);

        brightnessSlider = createSlider(layout, ShareIconIds.ic_brightness);
        contrastSlider = createSlider(layout, ShareIconIds.ic_contrast);
        saturationSlider = createSlider(layout, ShareIconIds.ic_saturation);

        return holder;
    }

    private TabHolder buildShadowTab() {
        LinearLayout layout = createTabContainer();
        TabHolder holder = new TabHolder(layout);
        holder.setIcon(ShareIconIds.ic_shadow);

        addShadowButtons(layout);

        shadowSizeSlider = createSlider(layout, ShareIconIds.ic_shadow_size);

        return holder;
    }

    /**
     * The blur slider's range is 0..10; renderPreview turns that value into a Glide blur radius.
     */
    private TabHolder buildBlurTab() {
        LinearLayout layout = createTabContainer();
        TabHolder holder = new TabHolder(layout);
        holder.setIcon(ShareIconIds.ic_blur);
        blurSlider = createSlider(layout, ShareIconIds.ic_blur);
        return holder;
    }

    /**
     * Only built when reference text exists; it holds the reference's bold and italic toggles and
     * its size slider.
     */
    private TabHolder buildReferenceTab() {
        LinearLayout layout = createTabContainer();
        TabHolder holder = new TabHolder(layout);
        holder.setIcon(ShareIconIds.ic_reference);

        addReferenceStyleButtons(layout);

        referenceTextSizeSlider = createSlider(layout, DrawableId.ic_text_size);

        return holder;
    }

    /**
     * Every button is null-checked because some tabs may not exist. The case buttons follow the
     * selected word, and both stay grey when no word is selected or its case is mixed.
     */
    private void refreshToolbar() {
        PassageRange settings = getSettings();

        if (alignLeftButton != null)
            setToggleIcon(alignLeftButton, ShareIconIds.ic_align_left, settings.getTextAlignment() == TextAlignment.LEFT);
        if (alignCenterButton != null)
            setToggleIcon(alignCenterButton, ShareIconIds.ic_align_center, settings.getTextAlignment() == TextAlignment.CENTER);
        if (alignRightButton != null)
            setToggleIcon(alignRightButton, ShareIconIds.ic_align_right, settings.getTextAlignment() == TextAlignment.RIGHT);

        if (boldButton != null)
            setToggleIcon(boldButton, ShareIconIds.ic_bold, settings.isBold());
        if (italicButton != null)
            setToggleIcon(italicButton, ShareIconIds.ic_italic, settings.isItalic());

        if (noShadowButton != null)
            setToggleIcon(noShadowButton, ShareIconIds.ic_no_shadow, settings.getShadowEffect() == ShadowEffect.NONE);
        if (shadowButton != null)
            setToggleIcon(shadowButton, ShareIconIds.ic_shadow, settings.getShadowEffect() == ShadowEffect.SHADOW);
        if (glowButton != null)
            setToggleIcon(glowButton, ShareIconIds.ic_glow, settings.getShadowEffect() == ShadowEffect.GLOW);

        if (referenceBoldButton != null)
            setToggleIcon(referenceBoldButton, ShareIconIds.ic_bold, settings.isReferenceBold());
        if (referenceItalicButton != null)
            setToggleIcon(referenceItalicButton, ShareIconIds.ic_italic, settings.isReferenceItalic());

        String selectedWord = getSelectedWord();
        if (uppercaseButton != null)
            setToggleIcon(uppercaseButton, ShareIconIds.ic_uppercase, isUpperCaseWord(selectedWord));
        if (lowercaseButton != null)
            setToggleIcon(lowercaseButton, ShareIconIds.ic_lowercase, isLowerCaseWord(selectedWord));
    }

    /**
     * These ranges must match the ones in applySliderValue, or a slider will jump when touched.
     * The text size range runs from 3% up to the auto-fit maximum.
     */
    private void refreshSliders(PassageRange settings) {
        if (TextSizeSlider != null)
            setSliderProgress(TextSizeSlider, settings.getTextSize(), getMinTextSizePercent(), getCurrentTextSize());
        if (LetterSpacingSlider != null)
            setSliderProgress(LetterSpacingSlider, settings.getLetterSpacing(), 0f, 0.2f);
        if (LineSpacingSlider != null)
            setSliderProgress(LineSpacingSlider, settings.getLineSpacing(), -20f, 100f);
        refreshTextWidth();
        if (TextOpacitySlider != null)
            setSliderProgress(TextOpacitySlider, settings.getTextOpacity(), 50f, 100f);
        if (HighlightOpacitySlider != null)
            setSliderProgress(HighlightOpacitySlider, settings.getHighlightWordsOpacity(), 50f, 100f);
        if (brightnessSlider != null)
            setSliderProgress(brightnessSlider, settings.getBrightness(), -100f, 100f);
        if (contrastSlider != null)
            setSliderProgress(contrastSlider, settings.getContrast(), -80f, 80f);
        if (saturationSlider != null)
            setSliderProgress(saturationSlider, settings.getSaturation(), -100f, 100f);
        if (blurSlider != null)
            setSliderProgress(blurSlider, settings.getBlur(), 0f, 10f);
        if (shadowSizeSlider != null)
            setSliderProgress(shadowSizeSlider, settings.getShadowSize(), 0f, 0.2f);
        if (referenceTextSizeSlider != null)
            setSliderProgress(referenceTextSizeSlider, settings.getReferenceTextSize(), 40f, 100f);
    }

    private void refreshTextWidth() {
        if (TextWidthSlider != null)
            setSliderProgress(TextWidthSlider, getSettings().getTextWidth(), 20f, 100f);
    }

    private ValueSlider createSlider(ViewGroup parent, int drawableId) {
        return createSliderRow(parent, drawableId, dp(18), dp(6));
    }

    /**
     * Every slider shares one listener that dispatches by identity in applySliderValue and then
     * renders. Icons are collected so applyIconTint can recolour them.
     */
    private ValueSlider createSliderRow(ViewGroup parent, int drawableId, int leftPadding, int topPadding) {
        LinearLayout row = new LinearLayout(getActivity());
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(leftPadding, topPadding, dp(18), 0);
        row.setOrientation(LinearLayout.HORIZONTAL);

        ImageView icon = new ImageView(getActivity());
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(36), ViewGroup.LayoutParams.MATCH_PARENT));
        icon.setPadding(dp(6), 0, dp(6), 0);
        icon.setImageResource(drawableId);
        icon.setColorFilter(getDefaultTextColor());
        iconViews.add(icon);
        row.addView(icon);

        ValueSlider slider = new ValueSlider(getActivity());
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        sliderParams.weight = 1f;
        sliderParams.setMargins(0, 0, 0, 0);
        slider.setLayoutParams(sliderParams);
        slider.setPadding(dp(4), dp(8), 0, dp(8));
        slider.setBarColor(getSliderBarColor());
        slider.setProgressColor(getSliderProgressColor());
        slider.setOnSeekBarChangeListener(new ValueSlider.OnValueChangeListener() {
            @Override
            public void onValueChanged(ValueSlider slider, int progress) {
                applySliderValue(slider, progress);
                renderPreview();
            }
        });
        row.addView(slider);
        parent.addView(row);

        return slider;
    }

    /**
     * Inverse of mapPercent, truncated. For example, opacity 80 on the range 50..100 gives
     * progress 60.
     */
    private void setSliderProgress(ValueSlider slider, float value, float min, float max) {
        float percent = (value - min) * 100f / (max - min);
        slider.setProgress((int)percent);
    }

    /**
     * Only the text size is reset, to a new PassageRange's default, and reduce-to-fit is turned
     * off. The external flag is then cleared in the arguments.
     */
    private void resetSettings(Bundle args) {
        PassageRange defaults = new PassageRange();
        settings.setTextSize(SizeUnit.PERCENT, defaults.getTextSize());
        settings.setReduceTextSizeToFit(false);
        args.putBoolean("settings-external", false);
    }

    /**
     * Starts from a fresh PassageRange, then applies the bold, italic and colour given by the
     * "ui.text-on-image" style in the config.
     */
    private void loadTextDefaults() {
        settings = new PassageRange();

        String fontWeight = getConfig().getStyleValue("ui.text-on-image", "font-weight");
        if (StringUtils.isNotEmpty(fontWeight) && fontWeight.equals("bold"))
            settings.setBold(true);

        String fontStyle = getConfig().getStyleValue("ui.text-on-image", "font-style");
        if (StringUtils.isNotEmpty(fontStyle) && fontStyle.equals("italic"))
            settings.setItalic(true);

        String fontColor = getConfig().getStyleColor("ui.text-on-image", "color");
        if (StringUtils.isNotEmpty(fontColor)) {
            int value = BitmapUtil.parseColor(fontColor, Color.WHITE);
            settings.setTextColorRgb(value);
        }
    }

    /**
     * The fallback also supplies the enum type. A missing or unknown name returns the fallback.
     */
    private static Enum readEnumFromBundle(Bundle args, String key, Enum fallback) {
        String value = args.getString(key);
        if (StringUtils.isNotEmpty(value)) {
            try {
                return Enum.valueOf(fallback.getDeclaringClass(), value);
            } catch (IllegalArgumentException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Runs only when "settings-supplied" was written, and returns whether it did. Each key
     * defaults to the current value. The font family and selected word are not stored, and
     * loadFont sets the family afterwards. Colours are restored before opacities, because an
     * opacity is kept only for a word that has a colour.
     */
    private boolean restoreSettings(Bundle args) {
        if (args != null && args.getBoolean("settings-supplied", false)) {
            settings.setX(args.getFloat("settings-x", settings.getX()));

            settings.setY((SizeUnit)readEnumFromBundle(args, "settings-y-unit", SizeUnit.PERCENT), args.getFloat("settings-y", settings.getY()));
            settings.setVerticalAlignment((VerticalAlignment)readEnumFromBundle(args, "settings-vertical-alignment", VerticalAlignment.NONE));

            settings.setTextWidth(args.getFloat("settings-text-width", settings.getTextWidth()));
            if (args.getBoolean("settings-has-text-area", false))
                settings.setTextAreaHeight(args.getFloat("settings-text-area-height", settings.getTextAreaHeight()));

            settings.setTextAlignment((TextAlignment)readEnumFromBundle(args, "settings-text-alignment", TextAlignment.CENTER));
            settings.setLineSpacing((SizeUnit)readEnumFromBundle(args, "settings-line-spacing-unit", SizeUnit.PERCENT), args.getInt("settings-line-spacing", settings.getLineSpacing()));
            settings.setTextColor(args.getString("settings-text-color", settings.getTextColor()));
            settings.setTextOpacity(args.getInt("settings-text-opacity", settings.getTextOpacity()));
            settings.setHighlightWordsColor(args.getString("settings-highlight-words-color", settings.getHighlightWordsColor()));
            settings.setHighlightWordsOpacity(args.getInt("settings-highlight-words-opacity", settings.getHighlightWordsOpacity()));
            restoreHighlightColors(args.getString("settings-highlighted-word-colors", ""));
            restoreHighlightOpacities(args.getString("settings-highlighted-word-opacities", ""));
            settings.setTextSize((SizeUnit)readEnumFromBundle(args, "settings-text-size-unit", SizeUnit.PERCENT), args.getFloat("settings-text-size", settings.getTextSize()));
            settings.setReduceTextSizeToFit(args.getBoolean("settings-reduce-text-size-to-fit", settings.isReduceTextSizeToFit()));
            settings.setLetterSpacing(args.getFloat("settings-letter-spacing", settings.getLetterSpacing()));
            settings.setBold(args.getBoolean("settings-bold", settings.isBold()));
            settings.setItalic(args.getBoolean("settings-italic", settings.isItalic()));
            settings.setShadowEffect((ShadowEffect)readEnumFromBundle(args, "settings-shadow-effect", ShadowEffect.GLOW));
            settings.setShadowSize(args.getFloat("settings-shadow-size", settings.getShadowSize()));
            settings.setReferenceDisplayed(args.getBoolean("settings-reference-displayed", settings.isReferenceDisplayed()));
            settings.setReferenceBold(args.getBoolean("settings-reference-bold", settings.isReferenceBold()));
            settings.setReferenceItalic(args.getBoolean("settings-reference-italic", settings.isReferenceItalic()));
            settings.setReferenceTextSize(args.getInt("settings-reference-text-size", settings.getReferenceTextSize()));
            settings.setBrightness(args.getInt("settings-image-brightness", settings.getBrightness()));
            settings.setContrast(args.getInt("settings-image-contrast", settings.getContrast()));
            settings.setSaturation(args.getInt("settings-image-saturation", settings.getSaturation()));
            settings.setBlur(args.getInt("settings-image-blur", settings.getBlur()));
            String imagePath = args.getString("settings-image-filename");
            if (StringUtils.isNotEmpty(imagePath)) {
                ImageSource location = (ImageSource)readEnumFromBundle(args, "settings-image-location", ImageSource.ASSETS);
                settings.setImage(location, imagePath);
            }
            return true;
        }
        return false;
    }

    /**
     * Writes the current settings into the arguments; it does nothing when the fragment has no
     * arguments.
     */
    private void saveSettingsToArguments() {
        Bundle args = getArguments();
        if (args != null)
            saveSettingsToBundle(args, getSettings());
    }

    /**
     * Static so newInstanceWithSettings can use it before a view exists. Key names must match
     * restoreSettings exactly, and the "settings-supplied" flag is what lets restoreSettings run
     * at all.
     */
    private static void saveSettingsToBundle(Bundle args, PassageRange s) {
        args.putBoolean("settings-supplied", true);
        args.putFloat("settings-x", s.getX());
        args.putFloat("settings-y", s.getY());
        args.putString("settings-y-unit", s.getYUnit().name());
        args.putString("settings-vertical-alignment", s.getVerticalAlignment().name());
        args.putFloat("settings-text-width", s.getTextWidth());
        args.putBoolean("settings-has-text-area", s.hasTextArea());
        args.putFloat("settings-text-area-height", s.getTextAreaHeight());
        args.putString("settings-text-alignment", s.getTextAlignment().name());
        args.putInt("settings-line-spacing", s.getLineSpacing());
        args.putString("settings-line-spacing-unit", s.getLineSpacingUnit().name());
        args.putString("settings-text-color", s.getTextColor());
        args.putInt("settings-text-opacity", s.getTextOpacity());
        args.putString("settings-highlight-words-color", s.getHighlightWordsColor());
        args.putInt("settings-highlight-words-opacity", s.getHighlightWordsOpacity());
        args.putString("settings-highlighted-word-colors", serializeHighlightColors(s));
        args.putString("settings-highlighted-word-opacities", serializeHighlightOpacities(s));
        args.putFloat("settings-text-size", s.getTextSize());
        args.putString("settings-text-size-unit", s.getTextSizeUnit().name());
        args.putBoolean("settings-reduce-text-size-to-fit", s.isReduceTextSizeToFit());
        args.putFloat("settings-letter-spacing", s.getLetterSpacing());
        args.putBoolean("settings-bold", s.isBold());
        args.putBoolean("settings-italic", s.isItalic());
        args.putString("settings-shadow-effect", s.getShadowEffect().name());
        args.putFloat("settings-shadow-size", s.getShadowSize());
        args.putBoolean("settings-reference-displayed", s.isReferenceDisplayed());
        args.putBoolean("settings-reference-bold", s.isReferenceBold());
        args.putBoolean("settings-reference-italic", s.isReferenceItalic());
        args.putInt("settings-reference-text-size", s.getReferenceTextSize());
        args.putString("settings-image-filename", s.getImageFilename());
        args.putString("settings-image-location", s.getImageLocation().name());
        args.putInt("settings-image-brightness", s.getBrightness());
        args.putInt("settings-image-contrast", s.getContrast());
        args.putInt("settings-image-saturation", s.getSaturation());
        args.putInt("settings-image-blur", s.getBlur());
    }

    /**
     * Joins word-index=colour pairs with ';', for example "2=A;5=B" for colours A and B, and skips
     * words with an empty colour. The result is stored in the arguments and also used in the
     * render key.
     */
    private static String serializeHighlightColors(PassageRange s) {
        StringBuilder builder = new StringBuilder();
        for (Object item : s.getHighlightedWordColors().entrySet()) {
            Map.Entry pair = (Map.Entry)item;
            String value = (String)pair.getValue();
            if (!StringUtils.isNotEmpty(value))
                continue;
            if (builder.length() > 0)
                builder.append(';');
            builder.append(pair.getKey()).append('=').append(value);
        }
        return builder.toString();
    }

    /**
     * Same format for opacities, for example "3=80;7=60"; no entries are skipped.
     */
    private static String serializeHighlightOpacities(PassageRange s) {
        StringBuilder builder = new StringBuilder();
        for (Object item : s.getHighlightedWordOpacities().entrySet()) {
            Map.Entry pair = (Map.Entry)item;
            if (builder.length() > 0)
                builder.append(';');
            builder.append(pair.getKey()).append('=').append(pair.getValue());
        }
        return builder.toString();
    }

    /**
     * Splits each pair at the first '=' only. Entries without '=' or with a non-numeric index are
     * skipped.
     */
    private void restoreHighlightColors(String value) {
        if (StringUtils.isEmpty(value))
            return;
        String[] tokens = value.split(";");
        for (String token : tokens) {
            String[] parts = token.split("=", 2);
            if (parts.length != 2)
                continue;
            try {
                int index = Integer.parseInt(parts[0]);
                settings.setHighlightedWordColor(index, parts[1]);
            } catch (NumberFormatException ignored) {
                // ignore invalid entries
            }
        }
    }

    /**
     * An opacity is restored only for a word that already has a colour. Colour and opacity are
     * then set together.
     */
    private void restoreHighlightOpacities(String value) {
        if (StringUtils.isEmpty(value))
            return;
        String[] tokens = value.split(";");
        for (String token : tokens) {
            String[] parts = token.split("=", 2);
            if (parts.length != 2)
                continue;
            try {
                int index = Integer.parseInt(parts[0]);
                int opacity = Integer.parseInt(parts[1]);
                String color = settings.getHighlightedWordColor(index);
                if (StringUtils.isNotEmpty(color))
                    settings.setHighlightedWord(index, color, opacity);
            } catch (NumberFormatException ignored) {
                // ignore invalid entries
            }
        }
    }

    /**
     * Captures the original padding once, so repeated inset callbacks add the navigation bar
     * height to the original bottom padding instead of stacking.
     */
    private void applyInsetPadding(View target) {
        int left = target.getPaddingLeft();
        int top = target.getPaddingTop();
        int right = target.getPaddingRight();
        int bottom = target.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(target, (view, insets) -> {
            view.setPadding(left, top, right, bottom + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(target);
    }

    private int getPadding() {
        return dp(16);
    }

    /**
     * The top padding is given in dp and converted here; the layout is vertical, full width and
     * wraps its height.
     */
    private LinearLayout createVerticalLayout(int topPaddingDp) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setPadding(0, dp(topPaddingDp), 0, 0);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout createTabContainer() {
        return createVerticalLayout(10);
    }

    /**
     * The label is kept in a field, so refreshAdapters can recolour it after a theme change.
     */
    private void addHighlightLabel(LinearLayout layout) {
        TextView label = new TextView(getActivity());
        label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        label.setPadding(dp(18), dp(4), dp(18), dp(2));
        label.setText(translate("Text_On_Image_Highlight_Words"));
        label.setTextColor(getDefaultTextColor());
        label.setTextSize(13);
        label.setGravity(Gravity.CENTER);
        layout.addView(label);
        highlightLabel = label;
    }

    /**
     * The row is forced left to right, so the left, centre and right buttons keep their physical
     * order in right-to-left locales.
     */
    private void addAlignButtons(LinearLayout layout) {
        LinearLayout row = new LinearLayout(getActivity());
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);

        alignLeftButton = createImageButton(ShareIconIds.ic_align_left);
        row.addView(alignLeftButton);

        alignCenterButton = createImageButton(ShareIconIds.ic_align_center);
        row.addView(alignCenterButton);

        alignRightButton = createImageButton(ShareIconIds.ic_align_right);
        row.addView(alignRightButton);

        alignLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setTextAlignment(TextAlignment.LEFT);
                refreshToolbar();
                renderPreview();
            }
        });
        alignCenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setTextAlignment(TextAlignment.CENTER);
                refreshToolbar();
                renderPreview();
            }
        });
        alignRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setTextAlignment(TextAlignment.RIGHT);
                refreshToolbar();
                renderPreview();
            }
        });

        layout.addView(row);
    }

    /**
     * Uppercase and lowercase act on the selected word only, through changeWordCase; with no
     * selection they do nothing.
     */
    private void addCaseButtons(LinearLayout layout) {
        LinearLayout row = new LinearLayout(getActivity());
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(dp(36), 0, dp(18), 0);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);

        uppercaseButton = createToolButton(ShareIconIds.ic_uppercase);
        row.addView(uppercaseButton);

        lowercaseButton = createToolButton(ShareIconIds.ic_lowercase);
        row.addView(lowercaseButton);

        uppercaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeWordCase(true);
            }
        });
        lowercaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeWordCase(false);
            }
        });

        layout.addView(row);
    }

    /**
     * The three shadow choices are exclusive; refreshToolbar shows which one is on.
     */
    private void addShadowButtons(LinearLayout layout) {
        LinearLayout row = new LinearLayout(getActivity());
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);

        noShadowButton = createImageButton(ShareIconIds.ic_no_shadow);
        row.addView(noShadowButton);

        shadowButton = createImageButton(ShareIconIds.ic_shadow);
        row.addView(shadowButton);

        glowButton = createImageButton(ShareIconIds.ic_glow);
        row.addView(glowButton);

        noShadowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setShadowEffect(ShadowEffect.NONE);
                refreshToolbar();
                renderPreview();
            }
        });
        shadowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setShadowEffect(ShadowEffect.SHADOW);
                refreshToolbar();
                renderPreview();
            }
        });
        glowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setShadowEffect(ShadowEffect.GLOW);
                refreshToolbar();
                renderPreview();
            }
        });

        layout.addView(row);
    }

    /**
     * Bold and italic toggles that affect only the reference line.
     */
    private void addReferenceStyleButtons(LinearLayout layout) {
        LinearLayout row = new LinearLayout(getActivity());
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);

        referenceBoldButton = createImageButton(ShareIconIds.ic_bold);
        row.addView(referenceBoldButton);

        referenceItalicButton = createImageButton(ShareIconIds.ic_italic);
        row.addView(referenceItalicButton);

        referenceBoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setReferenceBold(!getSettings().isReferenceBold());
                refreshToolbar();
                renderPreview();
            }
        });
        referenceItalicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setReferenceItalic(!getSettings().isReferenceItalic());
                refreshToolbar();
                renderPreview();
            }
        });

        layout.addView(row);
    }

    /**
     * Bold and italic toggles for the passage text; each click flips the setting.
     */
    private void addTextSizeButtons(LinearLayout layout) {
        LinearLayout row = new LinearLayout(getActivity());
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);

        boldButton = createImageButton(ShareIconIds.ic_bold);
        row.addView(boldButton);

        italicButton = createImageButton(ShareIconIds.ic_italic);
        row.addView(italicButton);

        boldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setBold(!getSettings().isBold());
                refreshToolbar();
                renderPreview();
            }
        });
        italicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setItalic(!getSettings().isItalic());
                refreshToolbar();
                renderPreview();
            }
        });

        layout.addView(row);
    }

    /**
     * Fixed 48 dp square with the icon centred inside, so both case buttons match in size.
     */
    private ImageButton createToolButton(int drawableId) {
        ImageButton button = createImageButton(drawableId);
        int size = dp(48);
        button.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        button.setMinimumWidth(size);
        button.setMinimumHeight(size);
        button.setMaxWidth(size);
        button.setMaxHeight(size);
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return button;
    }

    private ImageButton createImageButton(int drawableId) {
        ImageButton button = new ImageButton(getActivity());
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setImageResource(drawableId);
        return button;
    }

    /**
     * Matches the slider by identity and maps its progress into that setting's range. Text width
     * goes through setTextWidth so the text keeps its anchor. Highlight opacity is also copied
     * onto the selected word.
     */
    private void applySliderValue(ValueSlider slider, int progress) {
        PassageRange settings = getSettings();
        if (slider == TextSizeSlider) {
            float size = mapPercent(progress, getMinTextSizePercent(), getCurrentTextSize());
            settings.setTextSize(SizeUnit.PERCENT, size);
            return;
        }
        if (slider == LetterSpacingSlider) {
            settings.setLetterSpacing(mapPercent(progress, 0f, 0.2f));
            return;
        }
        if (slider == LineSpacingSlider) {
            int value = mapPercentToInt(progress, -20f, 100f);
            settings.setLineSpacing(SizeUnit.PERCENT, value);
            return;
        }
        if (slider == TextWidthSlider) {
            setTextWidth(mapPercent(progress, 20f, 100f));
            return;
        }
        if (slider == TextOpacitySlider) {
            settings.setTextOpacity(mapPercentToInt(progress, 50f, 100f));
            return;
        }
        if (slider == HighlightOpacitySlider) {
            settings.setHighlightWordsOpacity(mapPercentToInt(progress, 50f, 100f));
            applyWordOpacity();
            return;
        }
        if (slider == brightnessSlider) {
            settings.setBrightness(mapPercentToInt(progress, -100f, 100f));
            return;
        }
        if (slider == contrastSlider) {
            settings.setContrast(mapPercentToInt(progress, -80f, 80f));
            return;
        }
        if (slider == saturationSlider) {
            settings.setSaturation(mapPercentToInt(progress, -100f, 100f));
            return;
        }
        if (slider == blurSlider) {
            settings.setBlur(mapPercentToInt(progress, 0f, 10f));
            return;
        }
        if (slider == shadowSizeSlider) {
            settings.setShadowSize(mapPercent(progress, 0f, 0.2f));
            return;
        }
        if (slider == referenceTextSizeSlider)
            settings.setReferenceTextSize(mapPercentToInt(progress, 40f, 100f));
    }

    /**
     * Maps x inside the padded bar onto 0..360 and clamps it. For example, with 40 px padding on a
     * 440 px view, x = 130 gives (90 × 360) / 360 = 90.
     */
    private int pickTextHue(int x) {
        int padding = getPadding();
        int width = textHuePickerView.getWidth() - padding * 2;
        int hue = (x - padding) * 360 / width;
        return Math.max(0, Math.min(hue, 360));
    }

    /**
     * x gives saturation from left to right, and y gives value, full at the top. Both are clamped
     * to 0..1. The hue comes from textHue, not from the current colour, and the saturation is
     * remembered for black.
     */
    private int pickTextSatValue(int x, int y) {
        int padding = dp(8);
        float w = textSatPickerView.getWidth();
        float sat = (x - padding) / (w - padding * 2f);
        sat = Math.min(1f, Math.max(0f, sat));
        textSaturation = sat;
        float h = textSatPickerView.getHeight();
        float val = 1f - (y - padding) / (h - padding * 2f);
        val = Math.max(0f, Math.min(1f, val));
        return Color.HSVToColor(new float[] { textHue, sat, val });
    }

    /**
     * Skipped until the view has been laid out and has a width.
     */
    private void refreshTextHueBar() {
        if (textHuePickerView.getWidth() > 0) {
            Bitmap bmp = createTextHueBar(textHuePickerView.getWidth());
            textHuePickerView.setImageBitmap(bmp);
        }
    }

    private void refreshTextSatBox() {
        if (textSatPickerView.getWidth() > 0 && textSatPickerView.getHeight() > 0) {
            Bitmap bmp = createTextSatBox(textSatPickerView.getWidth(), textSatPickerView.getHeight());
            textSatPickerView.setImageBitmap(bmp);
        }
    }

    /**
     * Reuses one bitmap, created at the first width. It clears the bitmap, stretches the hue strip
     * into the padded band, then draws a cursor filled with the pure hue and outlined in the text
     * colour. For example, hue 180 on a 440 px bar with 40 px padding puts the cursor at 220.
     */
    private Bitmap createTextHueBar(int width) {
        int barHeight = dp(36);
        if (hueStripBitmap == null) {
            hueStripBitmap = createHueStrip();
        }
        int margin = dp(6);
        int pad = getPadding();
        if (textHueBitmap == null)
            textHueBitmap = Bitmap.createBitmap(width, barHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textHueBitmap);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // Draw hue strip with padding
        Rect src = new Rect(pad, margin, width - pad, barHeight - margin);
        canvas.drawBitmap(hueStripBitmap, null, src, null);

        // Draw cursor
        int cursorX = (int)(textHue / 360f * (width - pad * 2) + pad);
        Paint cursorPaint = new Paint();
        float[] hsv = new float[] { textHue, 1f, 1f };
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setColor(Color.HSVToColor(hsv));
        RectF cursorRect = new RectF(cursorX - dp(6), dp(3), cursorX + dp(6), barHeight - dp(3));
        canvas.drawRoundRect(cursorRect, dp(3), dp(3), cursorPaint);
        // Cursor stroke
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setColor(getDefaultTextColor());
        cursorPaint.setStrokeWidth(BitmapUtil.dpToPx(getContext(), 2.5f));
        canvas.drawRoundRect(cursorRect, dp(3), dp(3), cursorPaint);

        return textHueBitmap;
    }

    /**
     * One pixel per hue degree, from 0 to 360 inclusive, at full saturation and value.
     */
    private Bitmap createHueStrip() {
        int stripWidth = 361; // Full hue range: 0..360
        int stripHeight = 1;
        Bitmap strip = Bitmap.createBitmap(stripWidth, stripHeight, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[stripWidth];
        float[] hsv = new float[] { 0f, 1f, 1f };
        for (int x = 0; x <= 360; x++) {
            hsv[0] = x;
            pixels[x] = Color.HSVToColor(hsv);
        }
        strip.setPixels(pixels, 0, stripWidth, 0, 0, stripWidth, stripHeight);
        return strip;
    }

    /**
     * Refills a 101-by-101 grid for the current hue, with value falling from top to bottom and
     * saturation rising from left to right, then stretches it into the padded box. The target
     * bitmap is reallocated only when the box size changes. The cursor sits at the current
     * colour's saturation and value, outlined in black on light, pale colours and in white
     * otherwise.
     */
    private Bitmap createTextSatBox(int boxWidth, int boxHeight) {
        final int STEPS = 100;
        if (textSatSourceBitmap == null)
            textSatSourceBitmap = Bitmap.createBitmap(STEPS+1, STEPS+1, Bitmap.Config.ARGB_8888);
        float[] hsv = getTextHsv();
        int padding = dp(8);

        int[] pixels = new int[(STEPS+1) * (STEPS+1)];
        int index = 0;
        for (int vi = STEPS; vi >= 0; vi--) {
            for (int si = 0; si <= STEPS; si++) {
                float val = vi / (float)STEPS;
                float sat = si / (float)STEPS;
                pixels[index++] = Color.HSVToColor(new float[] { textHue, sat, val });
            }
        }
        textSatSourceBitmap.setPixels(pixels, 0, STEPS+1, 0, 0, STEPS+1, STEPS+1);

        if (textSatBitmap != null && (textSatBitmap.getWidth() != boxWidth || textSatBitmap.getHeight() != boxHeight)) {
            textSatBitmap.recycle();
            textSatBitmap = null;
        }
        if (textSatBitmap == null)
            textSatBitmap = Bitmap.createBitmap(boxWidth, boxHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textSatBitmap);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        Rect srcRect = new Rect(padding, padding,
                boxWidth - padding, boxHeight - padding);
        canvas.drawBitmap(textSatSourceBitmap, null, srcRect, null);

        // Cursor
        float sat = hsv[1];
        float val = hsv[2];
        float cursorX = (int)(sat * (boxWidth - padding * 2) + padding);
        float cursorY = (int)((1 - val) * (boxHeight - padding * 2) + padding);
        float radius = dp(6);

        Paint cursorPaint = new Paint();
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setColor(getTextColor());
        canvas.drawCircle(cursorX, cursorY, radius, cursorPaint);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setColor((hsv[1] < 0.4 && hsv[2] > 0.6) ? Color.BLACK : Color.WHITE);
        cursorPaint.setStrokeWidth(dp(3));
        canvas.drawCircle(cursorX, cursorY, radius, cursorPaint);

        return textSatBitmap;
    }

    /**
     * Same mapping as pickTextSatValue, using highlightHue and remembering the highlight
     * saturation.
     */
    private int pickHighlightSatValue(int x, int y) {
        int padding = dp(8);
        float w = highlightSatPickerView.getWidth();
        float sat = (x - padding) / (w - padding * 2f);
        sat = Math.min(1f, Math.max(0f, sat));
        highlightSaturation = sat;
        float h = highlightSatPickerView.getHeight();
        float val = 1f - (y - padding) / (h - padding * 2f);
        val = Math.max(0f, Math.min(1f, val));
        return Color.HSVToColor(new float[] { highlightHue, sat, val });
    }

    private void refreshHighlightHueBar() {
        if (highlightHuePickerView != null && highlightHuePickerView.getWidth() > 0) {
            Bitmap bmp = createHighlightHueBar(highlightHuePickerView.getWidth());
            highlightHuePickerView.setImageBitmap(bmp);
        }
    }

    private void refreshHighlightSatBox() {
        if (highlightSatPickerView != null && highlightSatPickerView.getWidth() > 0 && highlightSatPickerView.getHeight() > 0) {
            Bitmap bmp = createHighlightSatBox(highlightSatPickerView.getWidth(), highlightSatPickerView.getHeight());
            highlightSatPickerView.setImageBitmap(bmp);
        }
    }

    /**
     * Same drawing as createTextHueBar, with the highlight hue.
     */
    private Bitmap createHighlightHueBar(int width) {
        int barHeight = dp(36);
        if (hueStripBitmap == null)
            hueStripBitmap = createHueStrip();
        int margin = dp(6);
        int pad = getPadding();
        if (highlightHueBitmap == null)
            highlightHueBitmap = Bitmap.createBitmap(width, barHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(highlightHueBitmap);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        Rect srcRect = new Rect(pad, margin, width - pad, barHeight - margin);
        canvas.drawBitmap(hueStripBitmap, null, srcRect, null);
        int cursorX = (int)(highlightHue / 360f * (width - pad * 2) + pad);
        Paint cursorPaint = new Paint();
        float[] hsv = new float[] { highlightHue, 1f, 1f };
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setColor(Color.HSVToColor(hsv));
        RectF cursorRect = new RectF(cursorX - dp(6), dp(3), cursorX + dp(6), barHeight - dp(3));
        canvas.drawRoundRect(cursorRect, dp(3), dp(3), cursorPaint);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setColor(getDefaultTextColor());
        cursorPaint.setStrokeWidth(BitmapUtil.dpToPx(getContext(), 2.5f));
        canvas.drawRoundRect(cursorRect, dp(3), dp(3), cursorPaint);
        return highlightHueBitmap;
    }

    /**
     * Same grid and cursor as createTextSatBox, built from highlightHue and filled with the
     * current highlight colour.
     */
    private Bitmap createHighlightSatBox(int boxWidth, int boxHeight) {
        final int STEPS = 100;
        if (highlightSatSourceBitmap == null)
            highlightSatSourceBitmap = Bitmap.createBitmap(STEPS+1, STEPS+1, Bitmap.Config.ARGB_8888);
        float[] hsv = getHighlightHsv();
        int padding = dp(8);
        int[] pixels = new int[(STEPS+1) * (STEPS+1)];
        int index = 0;
        for (int vi = STEPS; vi >= 0; vi--) {
            for (int si = 0; si <= STEPS; si++) {
                float val = vi / (float)STEPS;
                float sat = si / (float)STEPS;
                pixels[index++] = Color.HSVToColor(new float[] { highlightHue, sat, val });
            }
        }
        highlightSatSourceBitmap.setPixels(pixels, 0, STEPS+1, 0, 0, STEPS+1, STEPS+1);

        if (highlightSatBitmap != null && (highlightSatBitmap.getWidth() != boxWidth || highlightSatBitmap.getHeight() != boxHeight)) {
            highlightSatBitmap.recycle();
            highlightSatBitmap = null;
        }
        if (highlightSatBitmap == null)
            highlightSatBitmap = Bitmap.createBitmap(boxWidth, boxHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(highlightSatBitmap);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        Rect srcRect = new Rect(padding, padding,
                boxWidth - padding, boxHeight - padding);
        canvas.drawBitmap(highlightSatSourceBitmap, null, srcRect, null);

        float sat = hsv[1];
        float val = hsv[2];
        float cursorX = (int)(sat * (boxWidth - padding * 2) + padding);
        float cursorY = (int)((1 - val) * (boxHeight - padding * 2) + padding);
        float radius = dp(6);
        Paint cursorPaint = new Paint();
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setColor(getHighlightColor());
        canvas.drawCircle(cursorX, cursorY, radius, cursorPaint);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setColor((hsv[1] < 0.4 && hsv[2] > 0.6) ? Color.BLACK : Color.WHITE);
        cursorPaint.setStrokeWidth(dp(3));
        canvas.drawCircle(cursorX, cursorY, radius, cursorPaint);
        return highlightSatBitmap;
    }

    /**
     * Uses the given fallback whenever BitmapUtil.parseColor cannot parse the stored highlight
     * colour.
     */
    private int getHighlightColor() {
        return BitmapUtil.parseColor(getSettings().getHighlightWordsColor(), 0xFFFFFF00);
    }

    /**
     * Returns a new array on each call, so callers such as applyTextHue can change it freely.
     */
    private float[] getTextHsv() {
        float[] result = new float[3];
        Color.colorToHSV(getTextColor(), result);
        // Black has no saturation of its own, so keep the last picked one
        if (result[2] == 0)
            result[1] = textSaturation;
        return result;
    }

    private float[] getHighlightHsv() {
        float[] result = new float[3];
        Color.colorToHSV(getHighlightColor(), result);
        if (result[2] == 0)
            result[1] = highlightSaturation;
        return result;
    }

    /**
     * Same mapping as pickTextHue, measured on the highlight bar.
     */
    private int pickHighlightHue(int x) {
        int padding = getPadding();
        int width = highlightHuePickerView.getWidth() - padding * 2;
        int hue = (x - padding) * 360 / width;
        return Math.max(0, Math.min(hue, 360));
    }

    /**
     * Drops every bitmap derived from the current background and cancels all request bookkeeping.
     * A late reply from the renderer then no longer matches pendingRequestId and is recycled. Both
     * callers pass true, which keeps the text layer and its key for reuse with the new background.
     */
    private void recycleBaseBitmaps(boolean keepRenderCache) {
        if (baseBitmap != null) {
            // While a blur is active, Glide may still be reading the base, so it is only dropped.
            if (getSettings().getBlur() <= 0)
                baseBitmap.recycle();
            baseBitmap = null;
        }
        // Only dropped, not recycled.
        blurredBaseBitmap = null;
        recycleResizedBase();
        if (previewBitmap != null) {
            // The view is cleared first, so it never draws a recycled bitmap.
            if (previewView != null)
                previewView.setImageDrawable(null);
            previewBitmap.recycle();
            previewBitmap = null;
        }
        if (previewView != null && pendingRenderTask != null)
            previewView.removeCallbacks(pendingRenderTask);
        if (!keepRenderCache) {
            clearPreviewBitmap();
            previewHeight = 0;
            lastRenderedKey = null;
        }
        pendingText = null;
        pendingRequestId = 0;
        queuedText = null;
        lastRequestTime = 0L;
        pendingRenderTask = null;
    }


    /**
     * onDown returns true so the detector keeps following the gesture. A double tap opens the text
     * editor.
     */
    private class PreviewGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            openTextEditor();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }

        /**
         * Moves the text by the drag, converted from view pixels to bitmap pixels. x is clamped
         * between 3% and 100% minus the text width minus 3%. y is clamped between 3% and the
         * bottom less the text height and a 3% margin. Setting the vertical alignment to NONE
         * makes the manual y take effect.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (scaling || previewBitmap == null)
                return true;
            PassageRange settings = getSettings();

            // Ratio of bitmap (not view) pixels to view (not bitmap) pixels
            float ratio = (float)previewBitmap.getWidth() / previewView.getWidth();

            // Horizontal
            int dx = (int)(distanceX * ratio);
            int xPos = percentToPixelsX(settings.getX()) - dx;
            xPos = Math.max(xPos, percentToPixelsX(3f));
            settings.setX(Math.min(pxToPercentX(xPos), 100f - settings.getTextWidth() - 3));

            // Vertical
            int dy = (int)(distanceY * ratio);
            int yPos = percentToPixelsY(settings.getY()) - dy;
            yPos = Math.max(yPos, percentToPixelsY(3f));
            // Clamped at 0, so text taller than the picture still gets a valid upper bound.
            int maxY = Math.max(0, previewBitmap.getHeight()-textHeight - percentToPixelsY(3f));
            yPos = Math.min(yPos, maxY);
            settings.setY(SizeUnit.PERCENT, pxToPercentY(yPos));
            settings.setVerticalAlignment(VerticalAlignment.NONE);

            renderPreview();
            return true;
        }
    }


    /**
     * A pinch scales the text width. The scaling flag stops the same gesture from also moving the
     * text or selecting a word.
     */
    private class PreviewScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // For example, a width of 60% with a scale factor of 1.1 asks for 66%; setTextWidth
            // then caps it.
            float newWidth = getSettings().getTextWidth() * detector.getScaleFactor();
            setTextWidth(newWidth);
            refreshTextWidth();
            renderPreview();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
        }
    }


    /**
     * Caps the width at the room right of x and at 97%, then shifts x so the text keeps its
     * anchor. Centred text moves by half the change and right-aligned text by the whole change,
     * never below 0. For example, centred at x 20 with width 60 growing to 70 gives x 15.
     */
    private void setTextWidth(float newPercent) {
        PassageRange settings = getSettings();
        newPercent = Math.min(newPercent, Math.min(100f - settings.getX(), 97f));

        float change = newPercent - settings.getTextWidth();
        settings.setTextWidth(newPercent);

        switch (settings.getTextAlignment()) {
            case CENTER:
                settings.setX(Math.max(settings.getX() - change / 2f, 0f));
                break;
            case RIGHT:
                settings.setX(Math.max(settings.getX() - change, 0f));
                break;
            default:
                break;
        }
    }

    /**
     * A background with its own text area uses that area. Any other background clears the area and
     * puts the text at the top; both are centred vertically.
     */
    private void applyBackgroundAsset(Artwork asset) {
        if (asset != null && asset.hasTextArea()) {
            getSettings().setTextArea(asset.getTextArea());
            getSettings().setVerticalAlignment(VerticalAlignment.CENTER);
            return;
        }
        PassageRange settings = getSettings();
        settings.clearTextArea();
        settings.setY(SizeUnit.PERCENT, 0f);
        settings.setVerticalAlignment(VerticalAlignment.CENTER);
    }

    /**
     * Brings every control in line with the current settings after a view rebuild or a reset.
     */
    private void refreshAll() {
        PassageRange settings = getSettings();
        refreshToolbar();
        refreshSliders(settings);
        refreshTextHueBar();
        refreshTextSatBox();
        refreshHighlightHueBar();
        refreshHighlightSatBox();
        if (fontAdapter != null)
            fontAdapter.setSelectedFont(settings.getFontFamily());
    }

    /**
     * Redraws only the pickers that already have a size, so it is safe to call before they have
     * been laid out.
     */
    private void refreshPreviews() {
        if (textHuePickerView != null && textHuePickerView.getWidth() > 0) {
            refreshTextHueBar();
        }
        if (textSatPickerView != null && textSatPickerView.getWidth() > 0 &&
            textSatPickerView.getHeight() > 0) {
            refreshTextSatBox();
        }
        if (highlightHuePickerView != null && highlightHuePickerView.getWidth() > 0)
            refreshHighlightHueBar();
        if (highlightSatPickerView != null && highlightSatPickerView.getWidth() > 0 &&
            highlightSatPickerView.getHeight() > 0)
            refreshHighlightSatBox();
    }

    /**
     * Prefers the project's font family for this entry, and otherwise uses the app's default font.
     * It then loads the face set.
     */
    private void loadFont() {
        String family = (entry != null && project != null) ? project.getFontFamily(entry) : null;
        if (StringUtils.isEmpty(family))
            family = getStorage().getSettings().getFonts().getDefaultFont().getFamily();
        PassageRange settings = getSettings();
        settings.setFontFamily(family);
        reloadFont();
    }

    private void reloadFont() {
        PassageRange s = getSettings();
        String fontFamily = s.getFontFamily();
        // Must be called after every font family change, since drawing and measuring read
        // currentFont and not the family name.
        currentFont = getTextStyler().loadFontSet(getContext(), getStorage(), fontFamily);
    }

    /**
     * Falls back to white when the stored text colour does not parse.
     */
    private int getTextColor() {
        return BitmapUtil.parseColor(getSettings().getTextColor(), Color.WHITE);
    }

    /**
     * Requires previewBitmap. The picture size is written first because the renderer measures
     * against it; the auto-fit loops call this on each size step.
     */
    private int measureTextHeight() {
        getSettings().setImageWidth(previewBitmap.getWidth());
        getSettings().setImageHeight(previewBitmap.getHeight());
        return getTextRenderer().measureTextHeightOnly(getSettings(), currentFont, text, referenceText);
    }

    /**
     * Uses the system photo picker when it is available, and otherwise the legacy content chooser.
     */
    private void pickImage() {
        if (isPhotoPickerAvailable())
            launchPhotoPicker();
        else
            openLegacyPicker();
    }

    /**
     * When the picker is unavailable, the launcher stays null and pickImage never reaches it. A
     * chosen image is copied into app storage, and the copy's file name goes to the host.
     */
    private void registerPhotoPicker() {
        if (!isPhotoPickerAvailable())
            return;
        photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            if (uri != null) {
                String filename = getFileManager().copyImage(uri);
                Log.d("AB-PhotoPicker", "Selected URI: " + String.valueOf(uri));
                Log.d("AB-PhotoPicker", "Selected Filename: " + filename);
                textEditListener.onImagePicked(filename);
                return;
            }
            Log.d("AB-PhotoPicker", "No media selected");
        });
    }

    /**
     * Only still images are offered.
     */
    private void launchPhotoPicker() {
        photoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }


    /**
     * Does nothing on API 33 and above, or when the read permission request does not return true.
     * The result for request code 2000 arrives at the activity, since the activity starts the
     * chooser.
     */
    private void openLegacyPicker() {
        if (Build.VERSION.SDK_INT >= 33)
            return;
        PermissionHelper permissions = getPermissionHelper();
        if (!permissions.requestReadPermission(210))
            return;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/jpeg", "image/png" });
        Activity activity = getActivity();
        if (activity != null)
            activity.startActivityForResult(intent, 2000);
    }

    private boolean hasMultipleFonts() {
        return getStorage().getSettings().getFonts().getCount() > 1;
    }

    /**
     * Asks for a media scan of the saved file, so it becomes visible to other apps.
     */
    private void markImageSaved(String filename) {
        FileUtil.scanFile(getHostActivity(), filename);
    }

    /**
     * Export type 2 means share and type 1 means save, in exportImage, showExportDialog and the
     * download host.
     */
    public void shareImage() {
        exportImage(2);
    }

    public void shareVideo() {
        showExportDialog(2);
    }

    /**
     * Video export is handed to MediaDownloader, with createShareListener as its host.
     */
    public void showExportDialog(int exportType) {
        new MediaDownloader(this, createShareListener()).startDownload(exportType);
    }

    /**
     * Maps action ids 200 to 203 to sharing and saving images and videos; any other id is ignored.
     */
    public void onAction(int actionId) {
        switch (actionId) {
            case 200:
                shareImage();
                return;
            case 201:
                shareVideo();
                return;
            case 202:
                saveImage();
                return;
            case 203:
                saveVideo();
                return;
            default:
                return;
        }
    }

    public void saveImage() {
        exportImage(1);
    }

    public void saveVideo() {
        showExportDialog(1);
    }

    /**
     * Checks and then requests permission 205 for a share or 204 for a save, and stops if either
     * fails. The current previewBitmap is written through MediaStore, or to a file path when
     * MediaStore is not used; a null URI stops here. A share opens the share dialog with the
     * formatted reference, and a save reports the file and, for MediaStore only, its URI to the
     * presenter.
     */
    public void exportImage(int exportType) {
        int permissionRequest = (exportType == 2) ? 205 : 204;
        PermissionHelper permissions = getPermissionHelper();
        if (!permissions.checkPermission(permissionRequest))
            return;
        boolean granted = permissions.requestPermission(permissionRequest);
        if (!granted)
            return;
        String filename = getExportPath(reference, "jpg");
        Uri imageUri;
        if (MediaController.useMediaStore()) {
            filename = getExportName(reference) + ".jpg";
            imageUri = exportToUri(filename);
        } else {
            // In the file path branch, the folder is created first, and the file is scanned only
            // after it was written.
            FileUtils.createFolder(FileUtils.getFolder(filename));
            if (canWriteImage(filename)) {
                imageUri = getFileManager().getUriForFile(new File(filename));
                markImageSaved(filename);
            } else
                imageUri = null;
        }
        if (imageUri == null)
            return;
        if (exportType == 2) {
            ShareDialog dialog = new ShareDialog(getActivity(), getStorage());
            shareTo("image", reference);
            String referenceText = getReferenceText();
            dialog.shareImage(translate("Share_Image"), imageUri, referenceText);
        } else {
            Uri sourceUri = MediaController.useMediaStore() ? imageUri : null;
            getPresenter().onImageSaved(filename, sourceUri);
        }
    }

    /**
     * When no image is chosen yet, it picks a random background and applies its text area,
     * changing settings as a side effect. With no backgrounds it returns whatever file name
     * settings hold, and renderPreview then falls back to black.
     */
    private String resolveImagePath() {
        if (!getSettings().hasImage()) {
            AssetList images = getBackgroundImages();
            if (!images.isEmpty()) {
                Artwork randomAsset = (Artwork)images.get(new Random().nextInt(images.size()));
                getSettings().setImage(ImageSource.ASSETS, randomAsset.getFilename());
                applyBackgroundAsset(randomAsset);
            }
        }
        return getSettings().getImageFilename();
    }

    /**
     * Writes the current previewBitmap to the given path through BitmapUtil.saveToFile and returns
     * its result.
     */
    private boolean canWriteImage(String filename) {
        return BitmapUtil.saveToFile(previewBitmap, filename, 90);
    }

    /**
     * Builds the target folder from the file manager's folder for this name plus the app name,
     * then stores previewBitmap through MediaStore.
     */
    private Uri exportToUri(String filename) {
        String filepath = FileUtil.buildPath(getFileManager().getFolderPath(filename), getStorage().getAppName());
        return BitmapUtil.saveToMediaStore(getAppContext(), previewBitmap, filename, 90, filepath);
    }

    /**
     * True only when the arguments carry a non-empty reference string.
     */
    public boolean hasReference() {
        Bundle args = getArguments();
        return (args != null && StringUtils.isNotEmpty(args.getString("reference")));
    }

    /** Confirmed dialogs (the host's onDialogConfirmed): 204 discards the word edits, 205 restores the default text settings, 206 clears every word highlight, 209 the selected word's. */
    public void confirmDiscard() {
        // Restoring the original text undoes every word case change and rewrites the arguments.
        setText(originalText, referenceText);
    }

    /**
     * Restarts every text setting from the defaults: style, position, colours and highlights. It
     * carries over the background image, the font family, the text area height and the image
     * adjustments. previous still points at the old object, because loadTextDefaults replaces
     * settings.
     */
    public void confirmReset() {
        PassageRange previous = getSettings();
        loadTextDefaults();
        if (previous.hasImage())
            settings.setImage(previous.getImageLocation(), previous.getImageFilename());
        settings.setFontFamily(previous.getFontFamily());
        if (previous.hasTextArea())
            settings.setTextAreaHeight(previous.getTextAreaHeight());
        settings.setBrightness(previous.getBrightness());
        settings.setContrast(previous.getContrast());
        settings.setSaturation(previous.getSaturation());
        settings.setBlur(previous.getBlur());
        refreshAll();
        renderPreview();
    }

    public void confirmClear() {
        // The maps are cleared in place. They are part of the render key, so the next draw
        // requests a new layer.
        getSettings().getHighlightedWordColors().clear();
        getSettings().getHighlightedWordOpacities().clear();
        renderPreview();
    }

    public void confirmDelete() {
        // Removes the colour and opacity of the selected word only, leaving other highlights.
        getSettings().getHighlightedWordColors().remove(Integer.valueOf(selectedWordIndex));
        getSettings().getHighlightedWordOpacities().remove(Integer.valueOf(selectedWordIndex));
        renderPreview();
    }

    /**
     * A chosen file becomes a storage background with no text area, placed at the top and
     * auto-fitted. The bitmaps are reloaded even when the file name is empty.
     */
    public void setImagePath(String filename) {
        if (StringUtils.isNotEmpty(filename)) {
            getSettings().setImage(ImageSource.STORAGE, filename);
            getSettings().clearTextArea();
            getSettings().setY(SizeUnit.PERCENT, 0f);
            getSettings().setVerticalAlignment(VerticalAlignment.CENTER);
            needsAutoSize = true;
        }
        recycleBaseBitmaps(true);
        renderPreview();
    }

    /**
     * Skips sliders whose tab was never built.
     */
    private void setSliderColors(ValueSlider slider, int barColor, int progressColor) {
        if (slider != null) {
            slider.setBarColor(barColor);
            slider.setProgressColor(progressColor);
        }
    }

    /**
     * Runs only when the project enables text editing. Settings are saved first so they survive
     * the round trip through the editor.
     */
    private void openTextEditor() {
        if (project != null && project.getFeatures().isEnabled("bc-allow-text-on-image-edit-text")) {
            saveSettingsToArguments();
            textEditListener.onEditText(project, entry, text, referenceText);
        }
    }

    /**
     * Applies the theme's bar and progress colours to every slider.
     */
    private void refreshSliderColors() {
        int barColor = getSliderBarColor();
        int progressColor = getSliderProgressColor();
        setSliderColors(TextSizeSlider, barColor, progressColor);
        setSliderColors(LineSpacingSlider, barColor, progressColor);
        setSliderColors(LetterSpacingSlider, barColor, progressColor);
        setSliderColors(TextOpacitySlider, barColor, progressColor);
        setSliderColors(HighlightOpacitySlider, barColor, progressColor);
        setSliderColors(TextWidthSlider, barColor, progressColor);
        setSliderColors(shadowSizeSlider, barColor, progressColor);
        setSliderColors(brightnessSlider, barColor, progressColor);
        setSliderColors(contrastSlider, barColor, progressColor);
        setSliderColors(saturationSlider, barColor, progressColor);
        setSliderColors(blurSlider, barColor, progressColor);
        setSliderColors(referenceTextSizeSlider, barColor, progressColor);
    }

    /**
     * Bridge that MediaDownloader uses for video export. It supplies the reference, titles,
     * progress dialogs, the current preview as an image, and the final share or save handling.
     * getChapter needs entry to be non-null.
     */
    private MediaDownloader.DownloadHost createShareListener() {
        return new MediaDownloader.DownloadHost() {
            @Override
            public void runAction(int exportType) {
                showExportDialog(exportType);
            }

            @Override
            public Reference getReference() {
                return reference;
            }

            @Override
            public String getTitle(int exportType) {
                // Picks the translation key for the dialog title by export type: 2 for sharing,
                // anything else for saving.
                String resId = (exportType == 2) ? "Share_Video" : "Text_On_Image_Save_Video";
                return getString(resId);
            }

            @Override
            public void showProgress(ProgressDialogSpec spec) {
                showProgressDialog(spec);
            }

            @Override
            public void onMediaCreated(Uri uri, String filename, String contentType,
                          int exportType) {
                // A shared video goes to the share dialog with the formatted reference; a saved
                // one is reported to the presenter with its URI and content type.
                if (exportType == 2) {
                    ShareDialog dialog = new ShareDialog(getActivity(), getStorage());
                    shareTo("image-video", reference);
                    dialog.shareVideo(getString("Share_Video"), uri,
                            getReferenceText());
                    return;
                }
                getPresenter().onMediaSaved(filename, uri, contentType);
            }

            @Override
            public void hideProgress(ProgressDialogSpec spec) {
                hideProgressDialog(spec);
            }

            @Override
            public boolean saveImage(String filename) {
                // Hands back the current composed preview, so the video uses exactly what is on
                // screen.
                return canWriteImage(filename);
            }

            @Override
            public boolean isAvailable(int exportType) {
                // Every export type is reported as available.
                return true;
            }

            @Override
            public void showMessage(String message) {
                TextOnImageFragment.this.showMessage(message);
            }

            @Override
            public Bible getBible() {
                return project;
            }

            @Override
            public void onFileSaved(String location) {
                markImageSaved(location);
            }

            @Override
            public Chapter getChapter() {
                return entry.getChapter(reference.getChapterNumber());
            }

            @Override
            public void closeDialog() {
                refreshUi();
            }

            @Override
            public Publication getPublication() {
                return entry;
            }

            @Override
            public String getString(String resId) {
                return translate(resId);
            }
        };
    }
}
