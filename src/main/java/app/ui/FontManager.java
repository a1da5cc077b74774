package app.ui;

import app.builder.AppContext;
import app.builder.AppSession;
import fonts.FontFace;
import fonts.FontFaceList;
import app.util.FileUtil;
import app.graphics.TypefaceHolder;
import app.util.TypefaceLoader;
import app.css.CssStyle;
import app.util.StringUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide holder for typeface loading and TextView styling; the cache is a plain HashMap, so
 * callers share it without any locking.
 */
public enum FontManager {

	// singleton instance
	INSTANCE;

	private final Map typefaceCache = new HashMap<>();

	// ---------------------------------------------------------------
	// Typeface cache helpers
	// ---------------------------------------------------------------

	private Typeface getCachedTypeface(FontFace face) {
		// Keyed by family and file name joined with no separator, so all lookups go through these
		// two helpers; the map lives as long as the enum constant, so a loaded Typeface is never
		// evicted.
		return (Typeface) typefaceCache.get(face.getFamily() + face.getFileName());
	}

	private void cacheTypeface(FontFace face, Typeface tf) {
		typefaceCache.put(face.getFamily() + face.getFileName(), tf);
	}

	// ---------------------------------------------------------------
	// Path resolution
	// ---------------------------------------------------------------

	/** Resolve a font filename to the on-device fonts directory. */
	public String resolveFontPath(Context ctx, String fontFileName) {
		// Names are looked up under the "fonts" directory resolved by FileUtil, not read as
		// absolute paths.
		return FileUtil.getPathIn(ctx, fontFileName, "fonts");
	}

	// ---------------------------------------------------------------
	// Weight / Style helpers
	// ---------------------------------------------------------------

	/**
	 * Returns Typeface.BOLD if the style's font-weight is bold, Typeface.NORMAL otherwise.
	 */
	public int parseFontWeight(AppContext appCtx, CssStyle style) {
		// Only the exact word "bold" (any case) selects Typeface.BOLD; numeric weights such as
		// "700" fall back to NORMAL.
		if (style != null) {
			String weight = style.getProperty("font-weight");
			if (StringUtils.isNotEmpty(weight)) {
				return weight.equalsIgnoreCase("bold") ? Typeface.BOLD : Typeface.NORMAL;
			}
		}
		return Typeface.NORMAL;
	}

	// ---------------------------------------------------------------
	// Typeface loading
	// ---------------------------------------------------------------

	/**
	 * Load a Typeface for the named style class, looking up family/weight/style
	 * from the session style sheet.
	 */
	public Typeface loadTypefaceByName(AppContext appCtx, String styleName, Context ctx) {
		// Uses the session's styleFor lookup, while loadTypefaceFromStyle goes through the style
		// sheet's styleOf; the two are separate entry points and may not resolve a name the same
		// way.
		CssStyle style = appCtx.getSession().styleFor(styleName);
		return loadTypefaceFor(ctx, appCtx, style);
	}

	/**
	 * Load a Typeface from a CssStyle, extracting family/weight/style from the style's properties.
	 */
	public Typeface loadTypefaceFor(Context ctx, AppContext appCtx, CssStyle style) {
		// A null style gives empty strings for all three properties, and findTypeface then returns
		// null, meaning the default typeface.
		String family = style != null ? style.getProperty("font-family") : "";
		String weight = style != null ? style.getProperty("font-weight") : "";
		String fontStyle = style != null ? style.getProperty("font-style") : "";
		return findTypeface(ctx, appCtx, family, weight, fontStyle);
	}

	/**
	 * Load a Typeface for a named style class from the stylesheet (getStyleSheet-based lookup).
	 */
	public Typeface loadTypefaceFromStyle(Context ctx, AppContext appCtx, String styleName) {
		CssStyle style = appCtx.getSession().getStyleSheet().styleOf(styleName);
		return loadTypefaceFor(ctx, appCtx, style);
	}

	/**
	 * Find and return a Typeface for the given family/weight/style criteria.
	 * Returns null if the family is empty or "system" or no matching font face is found.
	 * Uses TypefaceLoader.loadTypeface for actual loading, with caching.
	 */
	public Typeface findTypeface(Context ctx, AppContext appCtx, String family,
	                             String weight, String style) {
		AppSession session = appCtx.getSession();

		// empty or "system" means use the OS default typeface
		if (StringUtils.isEmpty(family) ||
				family.equalsIgnoreCase("system")) {
			// Null means "no custom face": TextView.setTypeface and Paint.setTypeface then fall
			// back to the platform default.
			return null;
		}

		FontFaceList fontFaces = session.getFontFaces();
		FontFace ff = fontFaces.findFace(family, weight, style);
		if (ff != null) {
			String path = resolveFontPath(ctx, ff.getFileName());
			// The lookup happens after the path is resolved, so the path is built even when the
			// cache already holds the face.
			Typeface tf = getCachedTypeface(ff);
			if (tf == null) {
				tf = TypefaceLoader.loadTypeface(ctx, path);
				// A failed load is not cached, so the same file is loaded again on every later
				// request.
				if (tf != null) {
					cacheTypeface(ff, tf);
				}
			}
			return tf;
		}

		return null;
	}

	// ---------------------------------------------------------------
	// Typeface set loading (regular / bold / italic / bold-italic)
	// ---------------------------------------------------------------

	/**
	 * Load a TypefaceHolder containing regular, bold, italic, and bold-italic
	 * variants for a given font family.  Missing variants are left null.
	 */
	public TypefaceHolder loadFontSet(Context ctx, AppContext appCtx, String family) {
		TypefaceHolder tfs = new TypefaceHolder();
		AppSession session = appCtx.getSession();
		FontFaceList fontFaces = session.getFontFaces();

		// regular
		Typeface regular = findTypeface(ctx, appCtx, family, "normal", "normal");
		tfs.setRegular(regular);

		// bold
		if (fontFaces.hasFace(family, "bold", "normal")) {
			Typeface bold = findTypeface(ctx, appCtx, family, "bold", "normal");
			tfs.setBold(bold);
		}

		// italic
		if (fontFaces.hasFace(family, "normal", "italic")) {
			Typeface italic = findTypeface(ctx, appCtx, family, "normal", "italic");
			tfs.setItalic(italic);
		}

		// bold-italic
		if (fontFaces.hasFace(family, "bold", "italic")) {
			Typeface boldItalic = findTypeface(ctx, appCtx, family, "bold", "italic");
			tfs.setBoldItalic(boldItalic);
		}

		return tfs;
	}

	// ---------------------------------------------------------------
	// TextView application
	// ---------------------------------------------------------------

	/**
	 * Apply a resolved typeface from a CssStyle to a TextView.
	 */
	public void applyFont(AppContext appCtx, TextView lsTextView, CssStyle style, Context ctx) {
		Typeface typeface = loadTypefaceFor(ctx, appCtx, style);
		applyTypefaceToView(appCtx, lsTextView, style, typeface);
	}

	/**
	 * Apply a pre-resolved Typeface to a TextView.
	 * Also applies the weight, font-size and color from the style.
	 */
	public void applyTypefaceToView(AppContext appCtx, TextView lsTextView,
	                                CssStyle style, Typeface typeface) {
		if (lsTextView == null) return;

		// Style is applied as a synthetic flag on top of the typeface, so a bold typeface with
		// font-weight bold can get fake bold twice.
		int fontWeight = parseFontWeight(appCtx, style);
		lsTextView.setTypeface(typeface, fontWeight);

		// A style with no font-size (0 or less) leaves the view's current size as it is; a
		// positive value is read as sp.
		int size = (style != null) ? style.getIntProperty("font-size") : 0;
		if (size > 0) {
			lsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}

		// Color.parseColor throws IllegalArgumentException for a value it cannot parse, so an
		// invalid "color" value fails the whole call.
		String color = appCtx.getSession().getStyleValue(style, "color");
		if (StringUtils.isNotEmpty(color)) {
			lsTextView.setTextColor(Color.parseColor(color));
		}
	}

	/**
	 * Apply a font to a TextView by style class name (convenience method).
	 */
	public void applyFontByName(AppContext appCtx, TextView lsTextView, String styleName, Context ctx) {
		Typeface typeface = loadTypefaceFromStyle(ctx, appCtx, styleName);
		applyTypefaceByName(appCtx, lsTextView, styleName, typeface);
	}

	/**
	 * Apply a pre-resolved Typeface to a TextView using a style class name.
	 */
	public void applyTypefaceByName(AppContext appCtx, TextView lsTextView,
	                                String styleName, Typeface typeface) {
		CssStyle style = appCtx.getSession().getStyleSheet().styleOf(styleName);
		applyTypefaceToView(appCtx, lsTextView, style, typeface);
	}
}
