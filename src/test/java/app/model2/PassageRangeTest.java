package app.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** PassageRange holds the text-on-image settings and turns percentages into image pixels. */
public class PassageRangeTest {

    @Test
    public void textAreaSetsPositionAndHeightInPixels() {
        PassageRange settings = new PassageRange();
        settings.setImageWidth(1000);
        settings.setImageHeight(800);
        assertFalse(settings.hasTextArea());
        settings.setTextArea(new NormalizedRect(0.2f, 0.25f, 0.5f, 0.5f));
        assertTrue(settings.hasTextArea());
        assertEquals(200, settings.toPixelsWidth(settings.getX()));
        assertEquals(200, settings.getYPx());
        assertEquals(400, settings.getTextAreaHeightPx());
        assertEquals(50.0f, settings.getTextWidth(), 0.001f);
        settings.clearTextArea();
        assertFalse(settings.hasTextArea());
        assertTrue(PassageRange.isEmpty(new NormalizedRect(0.1f, 0.1f, 0.0f, 0.5f)));
    }

    @Test
    public void textSizeInPixelsIsAPercentOfTheHeight() {
        PassageRange settings = new PassageRange();
        settings.setImageHeight(400);
        assertEquals(28, settings.getTextSizePx());
        settings.setTextSize(SizeUnit.PIXELS, 0.5f);
        assertEquals(1, settings.getTextSizePx());
        settings.setLineSpacing(SizeUnit.PERCENT, 10);
        assertEquals(25, settings.getShadowOffsetPx(250));
    }

    @Test
    public void copyKeepsItsOwnHighlights() {
        PassageRange settings = new PassageRange();
        settings.setHighlightWordsColor("#00FF00");
        settings.setHighlightWordsOpacity(60);
        settings.setSelectedWord(3);
        settings.setImage(ImageSource.STORAGE, "/sdcard/a.jpg");
        settings.setReferenceDisplayed(true);
        PassageRange copy = new PassageRange();
        copy.copyFrom(settings);
        settings.setHighlightedWordColor(3, "");
        assertNull(settings.getHighlightedWordColor(3));
        assertEquals("#00FF00", copy.getHighlightedWordColor(3));
        assertEquals(60, copy.getLineOpacity(3));
        assertEquals(ImageSource.STORAGE, copy.getImageLocation());
        assertEquals("/sdcard/a.jpg", copy.getImageFilename());
        assertTrue(copy.isReferenceDisplayed());
    }
}
