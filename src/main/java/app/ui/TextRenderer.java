/*
 * Lays out passage text into wrapped lines and then draws it onto a Canvas, measures its height,
 * or records a box for each word, depending on whether a canvas and a box list are given.
 * drawTextBlock is the entry for drawing and box collection. It may shrink the passage's text size
 * until the text fits, moves the passage's Y for vertical alignment, then calls layoutText, which
 * wraps the text, draws each line through drawTextLine and returns the total height. Height-only
 * measurement calls layoutText with neither canvas nor list. A separate LRU cache holds asset
 * bitmaps, counted in kilobytes.
 */
package app.ui;

import app.model2.PassageRange;
import app.model2.SizeUnit;
import app.model2.VerticalAlignment;
import app.util.BitmapUtil;
import app.graphics.TypefaceHolder;
import app.util.StringUtils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.collection.LruCache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TextRenderer {

	/**
	 * One wrapped line plus the global index of its first word, so word-level colours still match
	 * after wrapping.
	 */
	private static class TextLine {
		private final int offset;
		private final String text;

		public TextLine(String text, int offset) {
			this.text = text;
			this.offset = offset;
		}

		public int getOffset() {
			return this.offset;
		}

		public String getText() {
			return this.text;
		}
	}

	public static class PositionedBox {
		private final RectF bounds;
		private final int index;

		public PositionedBox(int index, RectF bounds) {
			this.index = index;
			this.bounds = bounds;
		}

		public RectF getBounds() {
			return this.bounds;
		}

		public int getIndex() {
			return this.index;
		}
	}

	/**
	 * The constructor takes end before start; splitWords passes its arguments in that order.
	 */
	private static class WordRange {
		private final int end;
		private final int start;
		private final int index;

		public WordRange(int end, int start, int index) {
			this.end = end;
			this.start = start;
			this.index = index;
		}

		public int getEnd() {
			return this.end;
		}

		public int getStart() {
			return this.start;
		}

		public int getIndex() {
			return this.index;
		}
	}

	/**
	 * Word boxes run from startX plus the width of the text before the word to startX plus the
	 * width through its end. For example, "hi yo" at x 10 gives "yo" the span from 10 + width("hi
	 * ") to 10 + width("hi yo"). Vertically, each box covers the taller of the line height and the
	 * font ascent above the baseline, and the lower of the baseline and the descent below it.
	 */
	private void collectWordBounds(List<PositionedBox> boxes, Paint paint, String text, List<WordRange> words, float startX, int baseline, int lineHeight) {
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float top = Math.min(baseline - lineHeight, metrics.ascent + baseline);
		float bottom = Math.max(baseline, metrics.descent + baseline);
		for (WordRange word : words) {
			float left = startX + paint.measureText(text, 0, word.getStart());
			float right = startX + paint.measureText(text, 0, word.getEnd());
			boxes.add(new PositionedBox(word.getIndex(), new RectF(left, top, right, bottom)));
		}
	}

	private final Context context;
	private final LruCache bitmapCache;

	public TextRenderer(Context context) {
		this.context = context;
		// maxMemory is in bytes, so this is one eighth of the heap in KB. A 256 MB heap gives
		// 262144 / 8 = 32768 KB, the same unit that sizeOf reports.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L) / 8;
		Log.i("Images", "Creating image cache with size: " + StringUtils.formatSize((long) cacheSize * 1024L));
		this.bitmapCache = new LruCache(cacheSize) {
			protected int sizeOfBitmap(String key, Bitmap bmp) {
				return TextRenderer.this.bitmapSizeKb(bmp);
			}

			@Override
			protected int sizeOf(Object key, Object value) {
				return sizeOfBitmap((String) key, (Bitmap) value);
			}
		};
	}

	private int bitmapSizeKb(Bitmap bmp) {
		// Integer division counts a bitmap under 1024 bytes as 0 KB.
		return bmp.getByteCount() / 1024;
	}

	private int countWords(String text) {
		return splitWords(text, 0).size();
	}

	/**
	 * Turns the anchor that layoutText computed for the paint's own alignment into a left edge.
	 * With CENTER, anchor 200 and width 100 give 150; with RIGHT they give 100.
	 */
	private float computeAlignedX(Paint paint, String text, int left, PassageRange passage) {
		float measuredWidth = paint.measureText(text);
		switch (passage.getTextAlignment()) {
			case LEFT:
				return left;
			case CENTER:
				return left - (measuredWidth / 2.0f);
			case RIGHT:
				return left - measuredWidth;
			default:
				return left;
		}
	}

	private Paint createPaint(PassageRange passage, TypefaceHolder typeface) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(BitmapUtil.parseColor(passage.getTextColor(), Color.WHITE));
		// Opacity is a percentage mapped to 0-255, so 50 gives 127.
		paint.setAlpha((passage.getOpacity() * 255) / 100);
		applyTypefaceStyle(typeface, paint, passage.isBold(), passage.isItalic());
		float size = passage.getTextSizePx();
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.LEFT);
		if (supportsLetterSpacing()) {
			paint.setLetterSpacing(passage.getLetterSpacing());
		}
		paint.setStyle(Paint.Style.FILL);
		// GLOW draws an unoffset blur twice as wide as the text size times shadowSize. SHADOW uses
		// that product both as blur radius and as x/y offset. Other effects add no shadow layer.
		switch (passage.getShadowEffect()) {
			case GLOW:
				paint.setShadowLayer(size * passage.getShadowSize() * 2.0f, 0.0f, 0.0f, Color.BLACK);
				break;
			case SHADOW:
				float offset = size * passage.getShadowSize();
				paint.setShadowLayer(offset, offset, offset, Color.BLACK);
				break;
		}
		return paint;
	}

	/**
	 * Words are maximal runs of non-separator characters. Indices continue from firstWordIndex.
	 * For example, "  ab c" with index 5 gives [2,4) as 5 and [5,6) as 6. Empty or separator-only
	 * text yields an empty list.
	 */
	private List<WordRange> splitWords(String text, int firstWordIndex) {
		List<WordRange> words = new ArrayList<>();
		int start = -1;
		int wordIndex = firstWordIndex;
		for (int i = 0; i < text.length(); i++) {
			if (isWordSeparator(text.charAt(i))) {
				if (start >= 0) {
					words.add(new WordRange(i, start, wordIndex));
					wordIndex++;
					start = -1;
				}
			} else if (start < 0) {
				start = i;
			}
		}
		if (start >= 0) {
			words.add(new WordRange(text.length(), start, wordIndex));
		}
		return words;
	}

	/**
	 * The floors match the limits drawTextBlock clamps to, 3 for percent and 1 for pixels, so the
	 * shrink loop always ends.
	 */
	private boolean canShrinkText(PassageRange passage) {
		if (passage.getTextSizeUnit() == SizeUnit.PERCENT) {
			return passage.getTextSize() > 3.0f;
		}
		return passage.getTextSize() > 1.0f;
	}

	private boolean isWordSeparator(char ch) {
		return ch == ' ' || ch == 8203;
	}

	/**
	 * Skew and fake bold are reset first because the same Paint is restyled for the attribution. A
	 * missing face is imitated with a -0.25 skew for italic and fake bold for bold, falling back
	 * to the regular face.
	 */
	private void applyTypefaceStyle(TypefaceHolder typeface, Paint paint, boolean bold, boolean italic) {
		paint.setTextSkewX(0.0f);
		paint.setFakeBoldText(false);
		if (!bold && !italic) {
			paint.setTypeface(typeface.getRegular());
		} else if (bold && italic) {
			if (typeface.hasBoldItalic()) {
				paint.setTypeface(typeface.getBoldItalic());
			} else if (typeface.hasBold()) {
				paint.setTypeface(typeface.getBold());
				paint.setTextSkewX(-0.25f);
			} else {
				paint.setTypeface(typeface.getRegular());
				paint.setFakeBoldText(true);
				paint.setTextSkewX(-0.25f);
			}
		} else if (bold) {
			if (typeface.hasBold()) {
				paint.setTypeface(typeface.getBold());
			} else {
				paint.setTypeface(typeface.getRegular());
				paint.setFakeBoldText(true);
			}
		} else if (typeface.hasItalic()) {
			paint.setTypeface(typeface.getItalic());
		} else {
			paint.setTypeface(typeface.getRegular());
			paint.setTextSkewX(-0.25f);
		}
	}

	private int drawTextBlock(Canvas canvas, PassageRange passage, TypefaceHolder typeface, String text, String attribution, List<PositionedBox> wordBoxes) {
		SizeUnit originalTopUnit = passage.getYUnit();
		float originalTopSize = passage.getY();
		int precomputedHeight = 0;
		boolean hasManualTop = false;
		// The shrink loop compares text height against available height in percent. The limit is
		// 100 with a text area and 80 of the image height without one. For example, 450 px in 500
		// gives 90: it shrinks without a text area and stays with one. Each step lowers the size
		// by 0.5 percent or 1 pixel, and the reduced size stays on the passage.
		if (passage.isReduceTextSizeToFit()) {
			// shrink the font until the text fits the available height
			int availableHeight = Math.max(1, passage.hasTextArea() ? passage.getTextAreaHeightPx() : passage.getImageHeight());
			float shrinkThreshold = passage.hasTextArea() ? 100.0f : 80.0f;
			precomputedHeight = measureTextHeightOnly(passage, typeface, text, attribution);
			float textHeight = precomputedHeight * 100.0f;
			while (textHeight / availableHeight > shrinkThreshold && canShrinkText(passage)) {
				SizeUnit sizeUnit = passage.getTextSizeUnit();
				SizeUnit sizeUnit2 = SizeUnit.PERCENT;
				if (sizeUnit == sizeUnit2) {
					passage.setTextSize(sizeUnit2, Math.max(3.0f, passage.getTextSize() - 0.5f));
				} else {
					passage.setTextSize(SizeUnit.PIXELS, Math.max(1.0f, passage.getTextSize() - 1.0f));
				}
				precomputedHeight = measureTextHeightOnly(passage, typeface, text, attribution);
				textHeight = precomputedHeight * 100.0f;
			}
		}
		if (passage.getVerticalAlignment() != VerticalAlignment.NONE) {
			// the original top is only restored afterwards for vertical passages
			hasManualTop = passage.hasTextArea();
			// A height already measured by the shrink loop is reused. Zero means it has not been
			// measured yet.
			if (precomputedHeight == 0) {
				precomputedHeight = measureTextHeightOnly(passage, typeface, text, attribution);
			}
			int clippedTop = passage.hasTextArea() ? passage.getYPx() : 0;
			int visibleHeight = Math.max(1, passage.hasTextArea() ? passage.getTextAreaHeightPx() : passage.getImageHeight());
			int targetTop = 0;
			switch (passage.getVerticalAlignment()) {
				case CENTER:
					targetTop = ((clippedTop + (visibleHeight / 2)) - (precomputedHeight / 2));
					break;
				case BOTTOM:
					targetTop = (clippedTop + visibleHeight) - precomputedHeight;
					break;
				case TOP:
					targetTop = clippedTop;
					break;
			}
			// The text top is clamped inside the visible area, but when the text is taller than
			// the area it starts at the area's top. For example, area top 100 and height 400 with
			// text 100 tall centred gives 250, while text 500 tall gives 100.
			int alignedTop = Math.max(clippedTop, Math.min(targetTop, Math.max(clippedTop, (clippedTop + visibleHeight) - precomputedHeight)));
			SizeUnit sizeUnit3 = passage.getYUnit();
			SizeUnit sizeUnit4 = SizeUnit.PERCENT;
			// Y is written back in the passage's own unit, so layoutText reads it through getYPx.
			if (sizeUnit3 == sizeUnit4) {
				passage.setY(sizeUnit4, passage.toPercentHeight(alignedTop));
			} else {
				passage.setY(SizeUnit.PIXELS, alignedTop);
			}
		}
		int resultHeight = layoutText(canvas, passage, typeface, text, attribution, wordBoxes);
		// Without a text area, the aligned Y stays on the passage after drawing.
		if (hasManualTop) {
			passage.setY(originalTopUnit, originalTopSize);
		}
		return resultHeight;
	}

	public boolean supportsLetterSpacing() {
		return true;
	}

	public int drawText(Canvas canvas, PassageRange passage, TypefaceHolder typeface, String text, String attribution) {
		return drawTextBlock(canvas, passage, typeface, text, attribution, null);
	}

	private void drawBackground(Canvas canvas, PassageRange passage) {
		// Fills the whole image rectangle only when drawing to a canvas, with Color.WHITE passed
		// as the parse fallback.
		if (canvas != null && passage.hasBackgroundPath()) {
			Paint paint = new Paint();
			paint.setColor(BitmapUtil.parseColor(passage.getBackgroundPath(), Color.WHITE));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(new Rect(0, 0, passage.getImageWidth(), passage.getImageHeight()), paint);
		}
	}

	private void drawTextLine(Canvas canvas, Paint paint, PassageRange passage, String text, int firstWordIndex, int left, int baseline, int lineHeight, List<PositionedBox> wordBoxes) {
		List<WordRange> words = splitWords(text, firstWordIndex);
		float alignedX = computeAlignedX(paint, text, left, passage);
		// Boxes are collected even when canvas is null, which is how measureLines gets positions
		// without drawing.
		if (wordBoxes != null) {
			collectWordBounds(wordBoxes, paint, text, words, alignedX, baseline, lineHeight);
		}
		if (canvas == null) {
			return;
		}
		// For word colours, the line is drawn in pieces from the computed left edge with LEFT
		// alignment, because the paint may hold CENTER or RIGHT from layoutText. Each word's
		// colour and alpha are restored afterwards, so a colour never carries over to the next
		// gap.
		if (passage.hasLineTexts()) {
			Paint.Align originalAlign = paint.getTextAlign();
			int originalColor = paint.getColor();
			int originalAlpha = paint.getAlpha();
			paint.setTextAlign(Paint.Align.LEFT);
			int previousEnd = 0;
			for (WordRange word : words) {
				drawSegment(canvas, paint, text, previousEnd, word.getStart(), alignedX, baseline);
				String markColor = passage.getHighlightedWordColor(word.getIndex());
				if (StringUtils.isNotEmpty(markColor)) {
					paint.setColor(BitmapUtil.parseColor(markColor, originalColor));
					paint.setAlpha((passage.getLineOpacity(word.getIndex()) * 255) / 100);
				}
				drawSegment(canvas, paint, text, word.getStart(), word.getEnd(), alignedX, baseline);
				paint.setColor(originalColor);
				paint.setAlpha(originalAlpha);
				previousEnd = word.getEnd();
			}
			drawSegment(canvas, paint, text, previousEnd, text.length(), alignedX, baseline);
			paint.setTextAlign(originalAlign);
			paint.setColor(originalColor);
			paint.setAlpha(originalAlpha);
			return;
		}
		// Without word colours, the whole line is drawn at the anchor using the paint's own
		// alignment.
		canvas.drawText(text, left, baseline, paint);
	}

	private void drawSegment(Canvas canvas, Paint paint, String text, int start, int end, float startX, int baseline) {
		if (end > start) {
			// Each piece starts after the measured width of everything before it, so pieces line
			// up with the whole line drawn in one call. Empty ranges are skipped.
			float segmentX = startX + paint.measureText(text, 0, start);
			canvas.drawText(text, start, end, segmentX, baseline, paint);
		}
	}

	private int layoutText(Canvas canvas, PassageRange passage, TypefaceHolder typeface, String text, String attribution, List<PositionedBox> wordBoxes) {
		drawBackground(canvas, passage);
		Paint paint = createPaint(passage, typeface);
		int maxWidth = passage.toPixelsWidth(passage.getTextWidth());
		List<TextLine> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		int lastBreak = 0;
		int lineOffset = 0;
		int maxLineHeight = 0;
		Rect bounds = new Rect();
		// Wrapping measures each growing line. When bounds.right passes maxWidth and a separator
		// was seen after position 0, the text before it becomes a line and the text after it
		// starts the next line. For example, "hello worl" overflowing emits "hello" and keeps
		// "worl". With no such separator, the whole line, including the overflowing character, is
		// emitted. A newline always ends the line, even an empty one.
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\n') {
				String lineText = line.toString();
				paint.getTextBounds(lineText, 0, lineText.length(), bounds);
				int height = bounds.height();
				// One uniform line height is used: the tallest bound measured for any prefix or
				// line.
				maxLineHeight = Math.max(height, maxLineHeight);
				lines.add(new TextLine(lineText, lineOffset));
				// Advances the running word index so the next line's first word keeps its global
				// number.
				lineOffset += countWords(lineText);
				line.setLength(0);
				lastBreak = 0;
			} else {
				if (isWordSeparator(ch)) {
					lastBreak = line.length();
				}
				line.append(text.charAt(i));
				String lineText = line.toString();
				paint.getTextBounds(lineText, 0, lineText.length(), bounds);
				int height = bounds.height();
				maxLineHeight = Math.max(height, maxLineHeight);
				if (bounds.right > maxWidth) {
					line.setLength(0);
					String carry = lineText;
					if (lastBreak > 0) {
						line.append(lineText.substring(lastBreak + 1));
						carry = lineText.substring(0, lastBreak);
						lastBreak = 0;
					}
					lines.add(new TextLine(carry, lineOffset));
					lineOffset += countWords(carry);
				}
			}
		}
		if (line.length() > 0) {
			lines.add(new TextLine(line.toString(), lineOffset));
		}
		int startTop = passage.getYPx();
		int alignedX = 0;
		// The anchor is x, x plus half the width, or x plus the width, converted to pixels, with
		// matching paint alignment for the plain draw path.
		switch (passage.getTextAlignment()) {
			case LEFT:
				alignedX = passage.toPixelsWidth(passage.getX());
				paint.setTextAlign(Paint.Align.LEFT);
				break;
			case CENTER:
				alignedX = passage.toPixelsWidth(passage.getX() + (passage.getTextWidth() / 2.0f));
				paint.setTextAlign(Paint.Align.CENTER);
				break;
			case RIGHT:
				alignedX = passage.toPixelsWidth(passage.getX() + passage.getTextWidth());
				paint.setTextAlign(Paint.Align.RIGHT);
				break;
		}
		int lineHeight = passage.getShadowOffsetPx(maxLineHeight);
		int top = startTop;
		int lineNumber = 0;
		for (TextLine textLine : lines) {
			lineNumber++;
			boolean applyEllipsis = false;
			// On the line that reaches getMaxLines while more lines follow, the text is trimmed,
			// ends with an ellipsis, and layout stops there.
			if (lineNumber < lines.size() && passage.hasLineCount() && lineNumber == passage.getMaxLines()) {
				applyEllipsis = true;
			}
			int baseline = top + maxLineHeight;
			// With neither canvas nor box list, lines are only counted, but top still advances,
			// which gives the measured height.
			if (canvas != null || wordBoxes != null) {
				String displayText = textLine.getText();
				if (applyEllipsis) {
					displayText = displayText.trim() + "\u2026";
				}
				drawTextLine(canvas, paint, passage, displayText, textLine.getOffset(), alignedX, baseline, maxLineHeight, wordBoxes);
			}
			top = baseline + lineHeight;
			if (applyEllipsis) {
				break;
			}
		}
		// The attribution sits 1.5 line heights below, at a size that is a percentage of the text
		// size, and counts toward the height even when nothing is drawn.
		if (passage.isReferenceDisplayed() && StringUtils.isNotEmpty(attribution)) {
			paint.setTextSize((passage.getTextSizePx() * passage.getReferenceTextSize()) / 100);
			applyTypefaceStyle(typeface, paint, passage.isReferenceBold(), passage.isReferenceItalic());
			top += (int) (maxLineHeight * 1.5);
			if (canvas != null) {
				canvas.drawText(attribution, alignedX, top, paint);
			}
		}
		return top - startTop;
	}

	public List<PositionedBox> measureLines(PassageRange passage, TypefaceHolder typeface, String text, String attribution) {
		List<PositionedBox> positionedLines = new ArrayList<>();
		// Runs the full drawTextBlock with a null canvas, so shrinking and Y changes apply to the
		// passage here too.
		drawTextBlock(null, passage, typeface, text, attribution, positionedLines);
		return positionedLines;
	}

	public int measureTextHeightOnly(PassageRange passage, TypefaceHolder typeface, String text, String attribution) {
		return measureTextHeight(null, passage, typeface, text, attribution);
	}

	private int measureTextHeight(Canvas canvas, PassageRange passage, TypefaceHolder typeface, String text, String attribution) {
		return layoutText(canvas, passage, typeface, text, attribution, null);
	}

	public Drawable loadImageDrawable(String filename) throws IOException {
		// A cache hit skips asset decoding. Only successful decodes are stored, and an IOException
		// from open goes to the caller.
		Bitmap bitmap = (Bitmap) this.bitmapCache.get(filename);
		if (bitmap == null) {
			AssetManager assets = this.context.getAssets();
			InputStream stream = new BufferedInputStream(assets.open(filename));
			bitmap = BitmapFactory.decodeStream(stream);
			if (bitmap != null) {
				this.bitmapCache.put(filename, bitmap);
			}
		}
		return new BitmapDrawable(this.context.getResources(), bitmap);
	}
}
