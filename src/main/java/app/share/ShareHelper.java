/*
 * Builds a shareable verse-of-the-day picture: on first use it reads today's verse key from the
 * data source, finds the book, publication and chapter it names, and draws the plain verse text
 * and its formatted reference over a background image. Loading runs once per instance through
 * ensureLoaded, which the public getters call; the image, its JPEG data URI, the chosen background
 * name and the text layer are then kept in fields. The background is chosen at random but stored
 * in shared preferences with the day, so repeated shares on one day reuse it. copyTextLayer
 * depends on getImage having run and calls it itself.
 */
package app.share;

import app.util.BitmapUtil;
import app.graphics.TypefaceHolder;

import app.main.DataSource;
import app.main.TextUtils;

import app.model2.PassageRange;
import app.model2.VerticalAlignment;
import app.model2.ImageSource;
import app.model2.Artwork;
import app.model2.AssetList;
import app.model2.SizeUnit;
import app.model2.ShadowEffect;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import app.booklist.ChapterHtmlRenderer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import app.util.StringUtils;
import app.util.SimpleDate;

import app.html.OutputFormat;

import app.ui.FontManager;
import app.ui.TextRenderer;

import app.publication.Reference;
import app.publication.ScriptureReader;
import app.publication.Publication;
import app.publication.Bible;
import app.publication.Chapter;

public class ShareHelper {
    /**
     * Side of the fallback square image and the widest a background may be; wider ones are scaled
     * down to it.
     */
    private static final int IMAGE_WIDTH = 1080;
    private static final String PREF_VOTD_BACKGROUND_DATE = "verse-of-the-day-contents-background-date";
    private static final String PREF_VOTD_BACKGROUND_FILE = "verse-of-the-day-contents-background-filename";

    private final Context context;
    private final DataSource dataSource;
    private final ScriptureReader library;
    private final Random random;

    private boolean loaded;

    private Reference reference;
    private String verseKey;
    private Bible book;
    private Publication chapter;
    private Chapter verse;
    private String text;
    private String verseText;
    /**
     * Null means not yet chosen; "" means chosen but no background was available.
     */
    private String backgroundName;
    private Bitmap image;
    private String dataUri;
    /**
     * Set by createTextLayer while rendering; null until getImage has produced an image.
     */
    private PassageRange textLayer;

    public ShareHelper(Context context, DataSource dataSource, ScriptureReader library) {
        this.context = context;
        this.dataSource = dataSource;
        this.library = library;
        this.random = new Random();
    }

    private void ensureLoaded() {
        if (!loaded) {
            loadVerse();
            // Set after the first attempt whether or not a verse was found, so a failed load is
            // not repeated by this instance.
            loaded = true;
        }
    }

    private TypefaceHolder createDrawContext() {
        // The font preset comes from the book for this publication, then the library default,
        // otherwise an empty preset is passed on.
        String fontPreset = book != null ? book.getFontPreset(chapter) : "";
        if (StringUtils.isEmpty(fontPreset) && library.getSettings().getFonts().hasDefault()) {
            fontPreset = library.getSettings().getFonts().getDefault().getName();
        }
        return FontManager.INSTANCE.loadFontSet(this.context, this.library, fontPreset);
    }

    private void loadVerse() {
        // Each early return leaves the later fields null, so isReady stays false and no image is
        // drawn.
        if (dataSource == null || library == null) {
            return;
        }
        String raw = dataSource.getVerseForDate(SimpleDate.today());
        if (!StringUtils.isNotEmpty(raw)) {
            return;
        }
        // Key and reference are kept even when the book or publication is not found.
        verseKey = raw;
        reference = new Reference(raw);
        book = findBook(reference);
        chapter = book != null ? book.findPublication(reference.getBookId()) : null;
        if (chapter == null) {
            return;
        }
        dataSource.loadPublication(book, chapter);
        // If the page is not found, text and verseText stay null and isReady is false.
        verse = chapter.findPage(reference.getChapterId());
        if (verse != null) {
            dataSource.loadChapter(book, chapter, verse, false);
            text = library.formatReference(book, reference);
            ChapterHtmlRenderer renderer = new ChapterHtmlRenderer(library, OutputFormat.APP);
            // Plain text is what renderImage draws, and isReady needs it to be non-empty.
            verseText = TextUtils.toPlainText(renderer.renderElementText(book, reference));
        }
    }

    private void applyBackground(PassageRange layer) {
        Artwork background = findBackground(backgroundName);
        if (background != null && background.hasMargins()) {
            layer.setMargins(background.getMargins());
        } else {
            layer.resetBounds();
        }
    }

    private Bitmap renderImage() {
        Bitmap bitmap = loadBackgroundBitmap();
        if (bitmap == null) {
            return bitmap;
        }
        // createTextLayer also stores this layer in textLayer; drawing uses a copy, so
        // copyTextLayer later starts from the layer as built.
        PassageRange header = createTextLayer(bitmap);
        PassageRange layer = new PassageRange();
        layer.copyFrom(header);
        TypefaceHolder typeface = createDrawContext();
        // A Canvas needs a mutable bitmap; loadBackgroundBitmap returns one either from
        // createBitmap or from a mutable copy.
        Canvas canvas = new Canvas(bitmap);
        getRenderer().drawText(canvas, layer, typeface, verseText, text);
        return bitmap;
    }

    private String pickRandomBackground(AssetList list, String currentFileName) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        Artwork art = list.get(random.nextInt(list.size()));
        // Draws again up to 10 times to avoid repeating currentFileName; with one background, or
        // after eleven draws that all land on it, the same file comes back. With three files, each
        // draw hits the old one with chance one in three.
        if (list.size() > 1 && StringUtils.isNotEmpty(currentFileName)) {
            for(int i = 0; art != null && currentFileName.equals(art.getFileName()) && i < 10; i++) {
                art = list.get(random.nextInt(list.size()));
            }
        }
        return art != null ? art.getFileName() : "";
    }

    private boolean containsBackground(AssetList list, String fileName) {
        if (list == null || !StringUtils.isNotEmpty(fileName)) {
            return false;
        }
        for(Iterator it = list.iterator(); it.hasNext();) {
            Artwork art = (Artwork) it.next();
            if (art != null && fileName.equals(art.getFileName())) {
                return true;
            }
        }
        return false;
    }

    private Bitmap loadBackgroundBitmap() {
        Bitmap source = null;
        String name = resolveBackgroundName();
        // Without a name, a context or a loadable asset, a 1080 by 1080 dark grey square is used
        // instead.
        if (StringUtils.isNotEmpty(name) && context != null) {
            source = BitmapUtil.loadFromAssets(this.context.getAssets(), name);
        }
        if (source == null) {
            Bitmap bitmap = Bitmap.createBitmap(IMAGE_WIDTH, IMAGE_WIDTH, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(Color.DKGRAY);
            return bitmap;
        }
        return copyScaled(source);
    }

    private PassageRange createTextLayer(Bitmap backgroundBitmap) {
        PassageRange layer = new PassageRange();
        layer.setWidth(backgroundBitmap.getWidth());
        layer.setHeight(backgroundBitmap.getHeight());
        layer.setMarginUnitAndY(SizeUnit.PERCENT, 0.0f);
        if (StringUtils.isNotEmpty(this.backgroundName)) {
            layer.setFontSource(ImageSource.ASSETS, this.backgroundName);
            applyBackground(layer);
        }
        layer.setBackgroundType(VerticalAlignment.CENTER);
        layer.setReferenceDisplayed(true);
        layer.setShadowOffset(SizeUnit.PERCENT, 10);
        // Only the exact values "bold" and "italic" switch these on; any other value leaves the
        // layer's defaults.
        if ("bold".equals(library.getSettings().getStyleValue("ui.text-on-image", "font-weight"))) {
            layer.setBold(true);
        }
        if ("italic".equals(library.getSettings().getStyleValue("ui.text-on-image", "font-style"))) {
            layer.setItalic(true);
        }
        String textColor = library.getSettings().getStyleValue("ui.text-on-image", "color");
        if (StringUtils.isNotEmpty(textColor)) {
            layer.setTextColor(textColor);
        }
        layer.setShadowStyle(ShadowEffect.GLOW);
        // Kept for copyTextLayer.
        textLayer = layer;
        return layer;
    }

    private String toDataUri(Bitmap source) {
        if (source == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG at quality 88; NO_WRAP keeps the Base64 on one line, which a data URI needs, since
        // the default flags insert line breaks.
        source.compress(Bitmap.CompressFormat.JPEG, 88, output);
        return "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    private Artwork findBackground(String fileName) {
        ArrayList bucket = library.getSettings().getImageTypes().findAssets("background");
        // No bucket or an empty name gives null, which applyBackground treats as no margins.
        if (bucket == null || !StringUtils.isNotEmpty(fileName)) {
            return null;
        }
        for(Iterator it = bucket.iterator(); it.hasNext();) {
            Artwork art = (Artwork) it.next();
            if (art != null && fileName.equals(art.getFileName())) {
                return art;
            }
        }
        return null;
    }

    private String resolveBackgroundName() {
        // Resolved once per instance; the "" set first stays when no backgrounds exist, so the
        // lookup is not repeated.
        if (backgroundName == null) {
            backgroundName = "";
            AssetList backgrounds = library.getSettings().getImageTypes().findAssets("background");
            if (backgrounds != null && !backgrounds.isEmpty()) {
                backgroundName = chooseDailyBackground(backgrounds);
            }
        }
        return backgroundName;
    }

    private Bible findBook(Reference ref) {
        Bible bible = null;
        // Lookup order: the collection named in the reference, then the
        // verse-of-the-day-book-collection setting, then the library's first book.
        if (ref != null && ref.hasCollectionId()) {
            bible = library.lookupBook(ref.getCollectionId());
        }
        if (bible == null) {
            String configuredBookCollection = library.getSettings().getSettings().getString("verse-of-the-day-book-collection", "");
            if (StringUtils.isNotEmpty(configuredBookCollection)) {
                bible = library.findBook(configuredBookCollection);
            }
        }
        return bible == null ? library.getFirstBook() : bible;
    }

    private String formatDate(SimpleDate date) {
        // No zero padding: month 3, day 7 gives "Y-3-7"; in this class the string is only compared
        // with one this method wrote earlier, so the format just has to stay fixed.
        return date.getYear() + "-" + date.getMonth() + "-" + date.getDay();
    }

    private TextRenderer getRenderer() {
        return dataSource.getTextRenderer();
    }

    // The chosen background is remembered so it stays the same for the whole day.
    private String chooseDailyBackground(AssetList list) {
        SharedPreferences prefs = getPreferences();
        String today = formatDate(SimpleDate.today());
        String cachedFileName = "";
        if (prefs != null) {
            String lastDate = prefs.getString(PREF_VOTD_BACKGROUND_DATE, "");
            String lastFile = prefs.getString(PREF_VOTD_BACKGROUND_FILE, "");
            // The stored file is reused only if it was saved today and is still among the
            // backgrounds.
            if (today.equals(lastDate) && containsBackground(list, lastFile)) {
                cachedFileName = lastFile;
            }
            if (StringUtils.isEmpty(cachedFileName)) {
                // A new pick avoids the last stored file where it can, and both date and name are
                // saved with apply, which writes to disk asynchronously.
                cachedFileName = pickRandomBackground(list, lastFile);
                prefs.edit().putString(PREF_VOTD_BACKGROUND_DATE, today)
                        .putString(PREF_VOTD_BACKGROUND_FILE, cachedFileName).apply();
            }
        } else {
            // Without preferences nothing is remembered; resolveBackgroundName still keeps the
            // choice for this instance.
            return pickRandomBackground(list, "");
        }
        return cachedFileName;
    }

    private Bitmap copyScaled(Bitmap source) {
        int targetWidth = source.getWidth();
        int targetHeight = source.getHeight();
        // Only wider images are scaled: 2160 by 1440 becomes 1080 by 720 (1440 × 1080 / 2160); an
        // image 800 wide keeps its size.
        if (targetWidth > IMAGE_WIDTH && targetHeight > 0) {
            targetHeight = (int) (((float) targetHeight) * IMAGE_WIDTH / targetWidth);
            targetWidth = IMAGE_WIDTH;
            source = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
        }
        // Copies to a mutable ARGB_8888 bitmap so text can be drawn on it; if copy returns null,
        // the source is drawn onto a new bitmap of the same size.
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        if (result == null) {
            result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            new Canvas(result).drawBitmap(source, 0.0f, 0.0f, null);
        }
        return result;
    }

    private SharedPreferences getPreferences() {
        return this.context != null ? this.context.getSharedPreferences("pref", Context.MODE_PRIVATE) : null;
    }

    public Bitmap getImage() {
        ensureLoaded();
        // Kept after the first success; while isReady is false this returns null and tries again
        // on the next call.
        if (image == null && isReady()) {
            image = renderImage();
        }
        return image;
    }

    public Publication getChapter() {
        ensureLoaded();
        return chapter;
    }

    public Bible getBook() {
        ensureLoaded();
        return book;
    }

    public Chapter getVerse() {
        ensureLoaded();
        return verse;
    }

    public String getDataUri() {
        ensureLoaded();
        if (dataUri == null && isReady()) {
            // Encodes the kept image, rendering it first if needed.
            dataUri = toDataUri(getImage());
        }
        return dataUri;
    }

    public Reference getReference() {
        ensureLoaded();
        return reference;
    }

    public String getVerseKey() {
        ensureLoaded();
        return verseKey;
    }

    public String getText() {
        ensureLoaded();
        return text;
    }

    public PassageRange copyTextLayer() {
        // Called for its side effect, since rendering sets textLayer; if no image could be made,
        // an empty PassageRange is returned.
        getImage();
        PassageRange copy = new PassageRange();
        if (textLayer != null) {
            copy.copyFrom(textLayer);
            copy.setWidth(textLayer.getWidth());
            copy.setHeight(textLayer.getHeight());
            // The copy hides the reference, unlike the layer drawn into the shared image.
            copy.setReferenceDisplayed(false);
            copy.setTitle(textLayer.getTitle());
            if (StringUtils.isNotEmpty(backgroundName)) {
                copy.setFontSource(ImageSource.ASSETS, backgroundName);
            }
        }
        return copy;
    }

    public String getVerseText() {
        ensureLoaded();
        return verseText;
    }

    public boolean isReady() {
        // All four must hold; a verse whose text renders empty is not ready.
        return reference != null && book != null && chapter != null && StringUtils.isNotEmpty(verseText);
    }
}
