/*
 * Exercises the sharing paths of the reader activity under Robolectric: a verse as text, a copied
 * selection, an opened link, the app itself, a verse drawn on an image, a cropped background, a
 * blur that must survive changes, and a verse video. Each test starts the activity through Launch,
 * drives it through its menu handlers or view listeners, and waits with Launch.idle or
 * Launch.settle before asserting. The private helpers build on each other: selectFirstVerse puts
 * John 1:1 under selection, openImageOfTheFirstVerse opens the image screen on top of that, touch
 * builds multi-finger gestures, and sent unwraps what a share produced.
 */
package app.main;

import static app.main.Launch.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowEnvironment;

import app.common.ContentWebView;
import app.publication.Reference;
import app.reader.AudioPlayerFragment;
import app.reader.BookPageFragment;
import app.reader.TextOnImageFragment;

/** Sharing from the start: a selected verse as text, and the app from its share screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareJobsTest.MeasuredPaint.class)
public class ShareJobsTest {

    /** Legacy graphics measure no text height; as on a device, text is as high as its size. */
    @Implements(Paint.class)
    public static class MeasuredPaint extends ShadowPaint {
        /**
         * Robolectric's default shadow reports an empty box, so layout that sizes text from these
         * bounds would measure nothing.
         */
        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
            // Width is half the text size per character and height is the text size, truncated to
            // int; at size 20 and 10 characters the box is 100 by 20.
            bounds.set(0, 0, (int) (getTextSize() * (end - start) / 2), (int) getTextSize());
        }
    }

    /** The page on show in John 1, with its first verse tapped (selected). */
    /** Selects John 1:1 and opens the selection menu's Image. */
    private static TextOnImageFragment openImageOfTheFirstVerse(ReaderActivity activity) throws InterruptedException {
        // The image menu item acts on the current selection, so the verse must be selected first.
        selectFirstVerse(activity);
        activity.onMenuItemSelected(5003); // the selection menu's Image
        // The image screen does its setup off the main looper, so it needs more than one idle
        // pass.
        Launch.settle(500);
        // Null if the menu item did not open the image screen.
        return (TextOnImageFragment) activity.getSupportFragmentManager().findFragmentByTag("Text_On_Image");
    }

    /**
     * Returns the visible page of John 1 after its first verse has been selected, or null when no
     * page of the viewer is visible.
     */
    private static BookPageFragment selectFirstVerse(ReaderActivity activity) {
        // The reader is opened on John 1 of C01 only when no book viewer is shown yet, so a test
        // already on a chapter keeps its place.
        if (activity.getSupportFragmentManager().findFragmentByTag("BookViewer") == null) {
            activity.goToReference(new Reference("C01", "JHN", 1));
            Launch.idle();
        }
        AudioPlayerFragment viewer = (AudioPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("BookViewer");
        for (Fragment f : viewer.getChildFragmentManager().getFragments()) {
            // The pager holds neighbour pages too; only the page with the user-visible hint is the
            // one on screen.
            if (f instanceof BookPageFragment && f.getUserVisibleHint()) {
                // Calls the web view's link listener with the selection link rather than tapping,
                // because Robolectric runs no page script.
                find(f.getView(), ContentWebView.class, new ArrayList<>()).get(0).getListener().onLinkClicked("SELECT-1");
                Launch.idle();
                return (BookPageFragment) f;
            }
        }
        // Reached when the viewer has no visible page page, and the caller's next call on the
        // result then fails.
        return null;
    }

    /** A touch of one or more fingers at the x, y pairs. */
    private static android.view.MotionEvent touch(long at, int action, float... xy) {
        // One pointer per x, y pair; a trailing odd value is dropped by the integer division.
        android.view.MotionEvent.PointerProperties[] fingers = new android.view.MotionEvent.PointerProperties[xy.length / 2];
        android.view.MotionEvent.PointerCoords[] points = new android.view.MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new android.view.MotionEvent.PointerProperties();
            // Pointer ids run 0, 1, 2 in pair order, so the second pair is pointer index 1 for
            // ACTION_POINTER_DOWN.
            fingers[i].id = i;
            points[i] = new android.view.MotionEvent.PointerCoords();
            points[i].x = xy[2 * i];
            points[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both the given time; meta state, buttons, device, edge
        // flags, source and flags are 0 and both precisions 1.
        return android.view.MotionEvent.obtain(at, at, action, fingers.length, fingers, points, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * A share starts a chooser whose target intent rides in EXTRA_INTENT; returns null when
     * nothing was started.
     */
    private static Intent sent(ReaderActivity activity) {
        // Each call takes the next started activity off Robolectric's queue, so repeated shares
        // must be read in the order they happened.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser != null ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : null;
    }

    @Test
    public void sharesASelectedVerseAsText() throws Exception {
        ReaderActivity activity = Launch.start();
        BookPageFragment page = selectFirstVerse(activity);
        Reference selection = page.getSelectionReference();
        // Shares through the selection menu's Share handler, which builds a plain-text send
        // wrapped in a chooser.
        activity.onMenuItemSelected(5002); // the selection menu's Share
        Launch.idle();
        Intent send = sent(activity);
        assertEquals("text/plain", send.getType());
        // The reference label is formatted by the library for collection C01, so the expected text
        // follows its format rather than a hard-coded one.
        String label = activity.getLibrary().formatReference(activity.getLibrary().getCollection("C01"), selection);
        assertEquals("In the beginning was the Word, and the Word was with God, and the Word was God.\n" + label
                + "\nhttps://example.org/app?ref=C01/JHN/1/1", send.getStringExtra(Intent.EXTRA_TEXT));

        // Words selected on the page, no verse tapped: the text menu's Copy puts them on the clipboard.
        ContentWebView view = find(page.getView(), ContentWebView.class, new ArrayList<>()).get(0);
        // The payload carries two numbers after TEXT-SELECTED-, which open the text menu in a
        // popup window.
        view.getListener().onLinkClicked("TEXT-SELECTED-40,60");
        // The menu item with tag 5001 is found in the latest popup's content view and clicked like
        // a tap.
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag(5001).performClick();
        // Copy asks the page for its selected text by script, which calls back into JsInterface
        // with the text and a request code of 1.
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("JsInterface.retrievedSelectedText(text, 1)"));
        ((ReaderJsInterfaceBuilder.Bridge) shadowOf(view).getJavascriptInterface("JsInterface")).retrievedSelectedText("the Word was God", 1);
        Launch.idle();
        assertEquals("the Word was God", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // Moves away to Romans first, so that landing on John 1:1 afterwards proves the link
        // navigated.
        java.util.List books = activity.getLibrary().getCurrentCollection().getBooks(); // in Romans, the link opens the verse
        activity.onBookSelected(books.indexOf(activity.getLibrary().getCurrentCollection().getBook("ROM")));
        Launch.idle();
        // Delivers the shared link as a new VIEW intent to the running activity, as a tap on the
        // link would.
        Launch.controller.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.org/app?ref=C01/JHN/1/1")));
        Launch.idle();
        // Chapter id, page number and verse are joined into one string so a failure shows all
        // three.
        assertEquals("JHN 1:1", activity.getLibrary().getCurrentChapter().getId() + " " + activity.getLibrary().getCurrentPage().getNumber() + ":" + activity.getLibrary().getCurrentVerse());
    }

    @Test
    public void sharesTheAppByLinkDownloadLinkOrFile() throws Exception {
        ReaderActivity activity = Launch.start();
        // Marks external storage as mounted before the share screen is opened.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Launch.drawer(activity, 300);
        Fragment share = activity.getSupportFragmentManager().findFragmentByTag("Share_App");
        // The drawer's share entry switches the activity to screen type 4 and shows the Share_App
        // fragment.
        assertEquals(4, activity.getScreenType());
        List<Button> buttons = find(share.getView(), Button.class, new ArrayList<>());
        assertEquals(3, buttons.size());
        // The buttons are taken in layout order: store link, download link, then the package file.
        buttons.get(0).performClick();
        // The store link ends with the app's own package name, so it stays right whatever the
        // package is called.
        assertTrue(sent(activity).getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + activity.getPackageName()));
        buttons.get(1).performClick();
        assertTrue(sent(activity).getStringExtra(Intent.EXTRA_TEXT).endsWith("https://example.org/sample-app.apk"));
        buttons.get(2).performClick();
        Intent file = sent(activity);
        // The third button sends the package file itself as a stream rather than a link.
        assertEquals("application/vnd.android.package-archive", file.getType());
        assertNotNull(file.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void drawsASelectedVerseOnAnImageSavesAndSharesIt() throws Exception {
        ReaderActivity activity = Launch.start();
        TextOnImageFragment image = openImageOfTheFirstVerse(activity);
        // The selected verse reaches the image screen as its text argument.
        assertTrue(image.getArguments().getString("text").startsWith("In the beginning was the Word"));
        // The second RecyclerView in the image screen's views is the font tab.
        androidx.recyclerview.widget.RecyclerView fonts = find(image.getView(), androidx.recyclerview.widget.RecyclerView.class, new ArrayList<>()).get(1); // the font tab: the collection's fonts
        // Builds and binds a holder directly for position 1, so the check does not depend on the
        // list having been laid out.
        androidx.recyclerview.widget.RecyclerView.ViewHolder font = fonts.getAdapter().createViewHolder(fonts, 0);
        fonts.getAdapter().bindViewHolder(font, 1);
        // Item count and the bound name are asserted together so a failure shows both.
        assertEquals("2 Sample Sans", fonts.getAdapter().getItemCount() + " " + ((android.widget.TextView) font.itemView).getText());
        // The next insert gets id 7, and the stream registered for images/7 then captures what the
        // save writes.
        shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(7);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                android.content.ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7), jpeg);
        // Menu id 202 saves the image into the shared image collection.
        activity.onMenuItemSelected(202); // save
        Launch.settle(200);
        // The file name is built from book, chapter and verse of the selection, here JHN_1_1.jpg.
        assertEquals("JHN_1_1.jpg", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME));
        // Decoding the captured bytes proves a whole JPEG was written, not just that an insert was
        // made.
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        assertNotNull(saved);
        // Turned, it is still the Text on Image screen, with its title and actions (the covered reader waits for its view).
        activity = Launch.rotate();
        Launch.settle(300);
        // The toolbar string is also the failure message, so a wrong screen shows what was on the
        // toolbar.
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("75:Text on Image|"));
        // Menu id 200 shares the image as a JPEG stream.
        activity.onMenuItemSelected(200); // share
        Launch.idle();
        Intent send = sent(activity);
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Back leaves the image screen and returns to the reader on John 1.
        Launch.back(activity);
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("50:John|1|"));
    }

    @Test
    public void cropsAPickedPictureToASquare() throws Exception {
        ReaderActivity activity = Launch.start();
        // The size tab shows its buttons: Bold is tapped.
        TextOnImageFragment image = openImageOfTheFirstVerse(activity);
        // The first image button of the size tab is the bold toggle, whose choice is checked again
        // after rotation.
        find(image.getView(), android.widget.ImageButton.class, new ArrayList<>()).get(0).performClick();
        java.io.File picked = new java.io.File(activity.getCacheDir(), "picked.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            // A 400 by 300 picture is wider than tall, so the square crop has room to move only
            // sideways.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Calls the activity's picker callback with a file path, as the photo picker would.
        activity.onImagePicked(picked.getPath()); // what the photo picker hands back
        Launch.settle(300);
        // Screen type 76 is the crop screen.
        assertEquals(76, activity.getScreenType());
        // The frame dragged to the right edge, then pinched larger: it stays inside the picture.
        View frame = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(IdRes.crop_image);
        long t0 = android.os.SystemClock.uptimeMillis();
        // Drags one finger 300 pixels to the right, further than the frame can go inside the
        // picture.
        frame.dispatchTouchEvent(touch(t0, android.view.MotionEvent.ACTION_DOWN, 10, 10));
        frame.dispatchTouchEvent(touch(t0 + 10, android.view.MotionEvent.ACTION_MOVE, 310, 10));
        frame.dispatchTouchEvent(touch(t0 + 20, android.view.MotionEvent.ACTION_UP, 310, 10));
        frame.dispatchTouchEvent(touch(t0 + 100, android.view.MotionEvent.ACTION_DOWN, 100, 50));
        // The second finger goes down with pointer index 1 encoded in the action, starting 50
        // pixels from the first.
        frame.dispatchTouchEvent(touch(t0 + 110, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 50, 150, 50));
        // The second finger moves away in steps of 40, to x = 190, 230, 270, 310 and 350, widening
        // the pinch each time.
        for (int i = 1; i <= 5; i++) {
            frame.dispatchTouchEvent(touch(t0 + 110 + 10 * i, android.view.MotionEvent.ACTION_MOVE, 100, 50, 150 + 40 * i, 50));
        }
        // Done writes the crop to work/cropped.jpg in the cache directory and returns to the image
        // screen.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_done));
        Launch.settle(300);
        Bitmap cropped = BitmapFactory.decodeFile(new java.io.File(activity.getCacheDir(), "work/cropped.jpg").getPath());
        // Whatever the pinch and drag did, the crop comes out as a 1080 by 1080 square.
        assertEquals(1080, cropped.getWidth());
        assertEquals(1080, cropped.getHeight());
        // Back one screen: text on image shows the cropped picture (the sample background is 240 wide).
        assertEquals(75, activity.getScreenType());
        // Done returns to the very same fragment instance rather than a new one.
        assertEquals(image, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        android.widget.ImageView preview = image.getView().findViewById(IdRes.image_preview);
        // 1080 here, not the sample background's 240, shows the preview now holds the cropped
        // picture.
        assertEquals(1080, ((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        // Turned, it keeps the picture and the bold text chosen.
        activity = Launch.rotate();
        // After recreation the fragment is looked up again by tag; the old reference belongs to
        // the destroyed activity.
        image = (TextOnImageFragment) activity.getSupportFragmentManager().findFragmentByTag("Text_On_Image");
        preview = image.getView().findViewById(IdRes.image_preview);
        assertEquals(1080, ((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        // The bold choice is kept in the fragment's arguments, which is how it survives
        // recreation.
        assertTrue(image.getArguments().getBoolean("settings-bold"));

        // A double tap on the picture edits its text; Done brings the edited text back to it.
        long t = android.os.SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each released 20 ms after it went down, make a double tap.
        for (long at : new long[] {t, t + 100}) {
            preview.dispatchTouchEvent(android.view.MotionEvent.obtain(at, at, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
            preview.dispatchTouchEvent(android.view.MotionEvent.obtain(at, at + 20, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        }
        Launch.idle();
        // Screen type 77 is the text editor opened by the double tap.
        assertEquals(77, activity.getScreenType());
        Fragment editor = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The editor's first EditText holds the text drawn on the picture.
        find(editor.getView(), android.widget.EditText.class, new ArrayList<>()).get(0).setText("In the beginning");
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_done));
        Launch.settle(300);
        assertEquals(75, activity.getScreenType());
        assertEquals(image, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        // The edited text replaces the text argument of the image fragment.
        assertEquals("In the beginning", image.getArguments().getString("text"));
    }

    @Test
    public void aBlurredImageKeepsItsBlurWhenAnotherBackgroundIsPickedAndTheTextIsReset() throws Exception {
        ReaderActivity activity = Launch.start();
        TextOnImageFragment image = openImageOfTheFirstVerse(activity);
        // The eleventh ValueSlider of the image screen is the blur tab's slider.
        android.widget.SeekBar blur = find(image.getView(), widget.ValueSlider.class, new ArrayList<>()).get(10); // the blur tab's
        // Calls the slider's listener as if the user dragged it to 50, since setting progress
        // alone would not report a user change.
        shadowOf(blur).getOnSeekBarChangeListener().onProgressChanged(blur, 50, true);
        Launch.settle(300);
        // Another background: until its blur is ready the preview shows no recycled picture (a device can't draw one).
        find(image.getView(), androidx.recyclerview.widget.RecyclerView.class, new ArrayList<>()).get(0).findViewHolderForAdapterPosition(1).itemView.performClick();
        android.widget.ImageView preview = image.getView().findViewById(IdRes.image_preview);
        // Right after the pick the preview may be empty while the blur runs, but it must never
        // hold a recycled bitmap.
        assertTrue(preview.getDrawable() == null || !((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap().isRecycled());
        Launch.settle(300);
        // Once settled, the blurred new background is shown.
        assertNotNull(preview.getDrawable());
        // Reset (dialog 205) restores the text defaults; the image keeps its blur.
        activity.onDialogConfirmed(205);
        Launch.settle(300);
        // Reset restores text settings only; the blur slider stays at 50.
        assertEquals(50, blur.getProgress());
    }

    /** The shared downloads (Robolectric's media provider refuses Download/ for a video, a device's does not). */
    public static class SharedDownloads extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(android.net.Uri uri) { return null; }
        /**
         * Every insert gets id 1 appended, which matches the stream the video test registers for
         * Downloads/1.
         */
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return android.content.ContentUris.withAppendedId(uri, 1); }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void makesAVerseVideoAndSharesIt() throws Exception {
        // Must be set up before the activity starts, so the app resolves the media authority to
        // this stub.
        org.robolectric.Robolectric.setupContentProvider(SharedDownloads.class, "media");
        ReaderActivity activity = Launch.start();
        java.io.ByteArrayOutputStream mp4 = new java.io.ByteArrayOutputStream();
        // Captures the video bytes written to the inserted download entry.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                android.content.ContentUris.withAppendedId(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), mp4);
        selectFirstVerse(activity);
        activity.onMenuItemSelected(5003);
        Launch.settle(300);
        // Menu id 201 builds a video from the image and the chapter's audio and shares it.
        activity.onMenuItemSelected(201); // share as video: the image and the chapter's audio
        // The video is encoded in the background, so the wait is much longer than for other steps.
        Launch.settle(3000);
        Intent send = sent(activity);
        assertEquals("video/mp4", send.getType());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing()); // the progress closed
        // A non-empty stream shows the video bytes went into the download entry, not only into the
        // shared intent.
        assertTrue(mp4.size() > 0);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
