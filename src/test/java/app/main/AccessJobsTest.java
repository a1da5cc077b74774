/*
 * Drives the reader activity end to end through the access features: accounts, PIN lock,
 * screenshot prevention, access codes and registration, user lists, expiry and analytics. Each
 * test starts the app from the sample definition with feature sections added and the contents
 * block removed, then works through views, dialogs, the drawer and the listener of the content web
 * view. Launch holds the activity controller, so rotate and restart act on whichever activity was
 * started last. Launch.idle runs after each user action so that queued main-thread work finishes
 * before anything is asserted.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.lib.common.analytics.AnalyticsEvent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.account.AccountHomeFragment;
import app.account.ChangeEmailFragment;
import app.analytics.RecordingAnalyticsHandler;
import app.audiobook.ui.PinFragment;
import app.common.ContentWebView;
import app.ui.NavIds;
import app.useraccess.UserXmlWriter;
import widgets.AudioButton;

/**
 * The access jobs from the start, each on the test's own copy of the sample app definition with
 * its settings turned on: accounts, PIN lock, access codes and registration, users, expiry and
 * analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessJobsTest {

    /**
     * Starts the app on a copy of the sample definition with the given feature sections added
     * (and without its contents screens, so the start opens the book viewer).
     */
    static ReaderActivity start(String sections) throws Exception {
        // The first replace puts the sections just after the opening app-definition tag. The (?s)
        // flag lets .* cross line breaks, so the whole contents element is removed along with its
        // children.
        return Launch.start(xml -> xml.replace("<app-definition type=\"SAB\">", "<app-definition type=\"SAB\">\n" + sections)
                .replaceAll("(?s)<contents>.*</contents>", ""));
    }

    /**
     * nameValues alternates names and values, so features("security", "pin", "2468") gives one
     * security features element with a pin feature valued 2468. The count must be even, or reading
     * the last value runs past the array.
     */
    static String features(String type, String... nameValues) {
        StringBuilder section = new StringBuilder("<features type=\"" + type + "\">");
        for (int i = 0; i < nameValues.length; i += 2) {
            section.append("<feature name=\"").append(nameValues[i]).append("\" value=\"").append(nameValues[i + 1]).append("\"/>");
        }
        return section.append("</features>\n").toString();
    }

    /**
     * The fragment in the activity's content container is the page currently shown.
     */
    private static Fragment page(ReaderActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(activity.getContentContainerId());
    }

    /**
     * Content counts as shown once the fragment tagged BookViewer exists.
     */
    private static boolean contentShown(ReaderActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("BookViewer") != null;
    }

    /**
     * Sets the text directly on a view of the current page, without key events or idling.
     */
    private static void type(ReaderActivity activity, int id, String text) {
        ((TextView) page(activity).getView().findViewById(id)).setText(text);
    }

    /**
     * Idles after the click, so the page or dialog that the click leads to is what the next call
     * sees.
     */
    private static void click(ReaderActivity activity, int id) {
        page(activity).getView().findViewById(id).performClick();
        Launch.idle();
    }

    /**
     * Reads the message of the latest dialog shown, which can be one from an earlier step if the
     * last action opened none.
     */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Depth-first search that returns the view itself if it matches, otherwise the first match
     * among its children in child order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ContentWebView webPage(ReaderActivity activity) {
        return find(page(activity).getView(), ContentWebView.class);
    }

    /** The page's form sent (or its link followed), as the web view hands it on. */
    private static void follow(ReaderActivity activity, String link) {
        // Calls the listener directly, skipping the WebViewClient, with the link placed after
        // BASE_URL, and then idles.
        webPage(activity).getListener().onLinkClicked(ContentWebView.BASE_URL + link);
        Launch.idle();
    }

    /**
     * Clicks one digit button per character, each found by its tag, and idles once at the end.
     */
    private static void enterPin(ReaderActivity activity, String pin) {
        View pad = activity.getSupportFragmentManager().findFragmentByTag("PIN").getView();
        for (char digit : pin.toCharArray()) {
            pad.findViewWithTag(String.valueOf(digit)).performClick();
        }
        Launch.idle();
    }

    /**
     * Counts PinFragment instances among the activity's fragments, so a rotation that left two
     * pads would show up as 2.
     */
    private static long pads(ReaderActivity activity) {
        return activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PinFragment).count();
    }

    /** A rotation (the activity made again from its saved state) while the start is locked. */
    private static ReaderActivity rotate() {
        // recreate rebuilds the activity from its saved state. Callers must use the new activity
        // that controller.get() returns.
        Launch.controller.recreate();
        Launch.idle();
        return Launch.controller.get();
    }

    /**
     * Gives the HTML last loaded into the page's web view, as recorded by the shadow's
     * loadDataWithBaseURL.
     */
    private static String html(ReaderActivity activity) {
        return shadowOf((WebView) webPage(activity)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void accountsSignUpSignInChangeAndDelete() throws Exception {
        // With user-accounts on, drawer item 330 exists and opens AccountHomeFragment.
        ReaderActivity activity = start(features("main", "user-accounts", "true"));
        assertNotNull(activity.getNavigationView().getMenu().findItem(330));
        Launch.drawer(activity, 330);
        assertTrue(page(activity) instanceof AccountHomeFragment);

        // The second click submits the form with empty fields, and the dialog asks for an email
        // and a password.
        click(activity, NavIds.sign_in_button);
        click(activity, NavIds.sign_in_button);
        assertEquals(activity.localize("Account_Message_Enter_Email_And_Password"), message());
        type(activity, NavIds.email_input, "ann@example.org");
        type(activity, NavIds.password_input, "secret1");
        click(activity, NavIds.sign_in_button);
        // No account exists yet, so the sign-in is refused as an incorrect email or password.
        assertEquals(activity.localize("Account_Message_Incorrect_Email_Password"), message());

        Launch.drawer(activity, 330);
        // The same two clicks on sign-up, with empty fields, ask first for a name.
        click(activity, NavIds.sign_up_button);
        click(activity, NavIds.sign_up_button);
        assertEquals(activity.localize("Account_Message_Enter_Name"), message());
        type(activity, NavIds.full_name_input, "Ann");
        type(activity, NavIds.email_input, "ann@example.org");
        type(activity, NavIds.password_input, "secret1");
        click(activity, NavIds.sign_up_button);
        // Signing up also signs in: the account home shows the name, and the application's account
        // holds the email.
        assertTrue(page(activity) instanceof AccountHomeFragment);
        assertEquals("Ann", ((TextView) page(activity).getView().findViewById(NavIds.logged_in_title_text)).getText().toString());
        assertEquals("ann@example.org", ((app.ui.AppHost) activity.getApplication()).getAccount().getEmail());

        click(activity, NavIds.change_password_button);
        type(activity, NavIds.current_password_input, "secret1");
        type(activity, NavIds.new_password_input, "secret2");
        type(activity, NavIds.confirm_password_input, "secret2");
        // A password change that succeeds returns to the account home.
        click(activity, NavIds.change_password_submit_button);
        assertTrue(page(activity) instanceof AccountHomeFragment);

        click(activity, NavIds.change_profile_button);
        type(activity, NavIds.email_input, "ann@example.net");
        // Changing the email needs the password, so saving leads to ChangeEmailFragment.
        // Submitting there shows the new email on the account home.
        click(activity, NavIds.save_changes_button);
        assertTrue(page(activity) instanceof ChangeEmailFragment);
        type(activity, NavIds.password_input, "secret2");
        click(activity, NavIds.submit_button);
        assertEquals("ann@example.net", ((TextView) page(activity).getView().findViewById(NavIds.logged_in_info_text)).getText().toString());

        click(activity, NavIds.sign_out_button);
        // Signing out asks for confirmation. Its positive button is pressed directly and the
        // looper is idled afterwards.
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
        ((androidx.appcompat.app.AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        click(activity, NavIds.sign_in_button);
        type(activity, NavIds.email_input, "ann@example.net");
        type(activity, NavIds.password_input, "secret1");
        click(activity, NavIds.sign_in_button);
        // The old password is refused and the new one accepted, so the password change held across
        // signing out.
        assertEquals(activity.localize("Account_Message_Incorrect_Email_Password"), message());
        type(activity, NavIds.password_input, "secret2");
        click(activity, NavIds.sign_in_button);
        assertTrue(page(activity) instanceof AccountHomeFragment);

        click(activity, NavIds.change_profile_button);
        click(activity, NavIds.delete_account_button);
        // Deleting without a password is refused. With the password, a new AccountRequest sign-in
        // using the same details fails, so the account is gone.
        click(activity, NavIds.submit_button);
        assertEquals(activity.localize("Account_Message_Delete_Account_Need_Password"), message());
        type(activity, NavIds.password_input, "secret2");
        click(activity, NavIds.submit_button);
        assertFalse(new app.ui.AccountRequest(activity).signIn("ann@example.net", "secret2").isSignedIn());
    }

    @Test
    public void aPinHoldsTheContentBackAndLocksOutOnTheFourthWrongOne() throws Exception {
        // With a PIN set, the pad shows at the start and the book viewer does not appear until the
        // right PIN is entered.
        ReaderActivity activity = start(features("security", "pin", "2468"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PIN"));
        assertFalse(contentShown(activity));
        View pin = activity.getSupportFragmentManager().findFragmentByTag("PIN").getView();
        assertTrue(pin.isClickable() && pin.getBackground() != null); // the pad hides and holds what is under it
        // The digit buttons carry their digit as their tag (fragment_pin).
        for (char digit : "1111".toCharArray()) {
            pin.findViewWithTag(String.valueOf(digit)).performClick();
        }
        // Four wrong digits bring up the incorrect-PIN dialog and the content stays hidden. The
        // right four digits then show it.
        Launch.idle();
        assertEquals(activity.localize("Security_Incorrect_PIN"), message());
        assertFalse(contentShown(activity));
        for (char digit : "2468".toCharArray()) {
            pin.findViewWithTag(String.valueOf(digit)).performClick();
        }
        Launch.idle();
        assertTrue(contentShown(activity));

        // A new start asks for the PIN again. Sixteen presses of 1 make four wrong four-digit
        // PINs, and the activity finishes only on the sixteenth press.
        ReaderActivity second = Launch.start();
        PinFragment lock = (PinFragment) second.getSupportFragmentManager().findFragmentByTag("PIN");
        for (int i = 1; i <= 16; i++) {
            lock.getView().findViewWithTag("1").performClick();
            assertEquals(i == 16, second.isFinishing()); // the fourth wrong PIN, not the third, locks out
        }
    }

    private static boolean secure(ReaderActivity activity) {
        // FLAG_SECURE in the window attributes is what stops screenshots.
        return (activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void preventScreenshotsTickedInSettingsHoldsAtOnceAndAfterARestartAndIsUntickedAgain() throws Exception {
        ReaderActivity activity = start(features("security", "pin", "2468"));
        enterPin(activity, "2468");
        // The first pass ticks the setting on and the second ticks it off. Each pass checks the
        // flag at once, after a restart with the PIN pad up, and after the PIN.
        for (boolean prevent : new boolean[] {true, false}) {
            Launch.setting(activity, "Prevent screenshots");
            assertEquals(prevent, secure(activity));
            activity = Launch.restart();
            assertEquals(prevent, secure(activity)); // the PIN pad too
            enterPin(activity, "2468");
            assertEquals(prevent, secure(activity));
        }
    }

    @Test
    public void aRotationOrALinkWhileThePinPadShowsEndsOnAPageAfterThePin() throws Exception {
        start(features("security", "pin", "2468"));
        // Rotating while the pad shows restores exactly one pad, and entering the PIN removes it.
        ReaderActivity rotated = rotate();
        assertEquals(1, pads(rotated));
        enterPin(rotated, "2468");
        assertTrue(contentShown(rotated));
        assertEquals(0, pads(rotated));
        ReaderActivity again = rotate(); // the PIN is asked again, over the page restored under it
        assertEquals(1, pads(again));
        enterPin(again, "2468");
        assertTrue(contentShown(again));

        ReaderActivity linked = start(features("security", "pin", "2468"));
        // A view intent carrying a ref query arrives while the app is locked. It waits behind the
        // pad, and after the PIN the viewer is on ROM chapter 1.
        Launch.controller.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.org/app?ref=ROM%201:1")));
        Launch.idle();
        assertEquals(1, pads(linked));
        enterPin(linked, "2468");
        assertTrue(contentShown(linked));
        assertEquals("ROM", linked.getLibrary().getCurrentChapter().getId());
        assertEquals(1, linked.getLibrary().getCurrentPage().getNumber());
    }

    @Test
    public void anAccessCodeKeepsTheAppLockedAndRegistrationCanBeSkipped() throws Exception {
        // The device ID is fixed before the start so the code page can be checked for it in pairs:
        // a1b2c3d4 shows as "a1 b2 c3 d4".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ReaderActivity locked = start(features("access", "access-mode", "code-required"));
        assertTrue(html(locked).contains("a1 b2 c3 d4"));
        assertTrue(html(locked).contains("Enter the Access Code") && html(locked).contains("Send this device ID"));
        // A wrong code brings up the access-code-required dialog. The content stays hidden and the
        // drawer menu stays empty.
        follow(locked, "?code=123456");
        assertEquals(locked.localize("Security_Access_Code_Required"), message());
        assertFalse(contentShown(locked));
        assertEquals(0, locked.getNavigationView().getMenu().size());
        locked.getOnBackPressedDispatcher().onBackPressed(); // back on the code page leaves the app
        Launch.idle();
        assertTrue(locked.isFinishing());
        assertFalse(contentShown(locked));

        // In registration mode with skipping allowed, the registration page survives a rotation
        // straight after the start. Its skip button opens the content, and skipping is not asked
        // for again after a later rotation.
        start(features("access", "access-mode", "registration", "register-allow-skip", "true"));
        ReaderActivity open = rotate();
        assertFalse(contentShown(open));
        assertTrue(html(open).contains("skip-button"));
        follow(open, "SKIP");
        assertTrue(contentShown(open));
        assertNull(open.getSupportFragmentManager().findFragmentByTag("Users")); // the registration page went
        open = rotate(); // skipped: not asked again on a rotation
        assertTrue(contentShown(open));
        assertNull(open.getSupportFragmentManager().findFragmentByTag("Users"));
    }

    @Test
    public void usersAreRegisteredAddedListedAndShared() throws Exception {
        ReaderActivity activity = start(features("access", "access-mode", "registration", "user-fields", "name,phone")
                + "<translation-mappings><translation id=\"Access_Field_name\" lang=\"en\">Your name</translation>"
                + "<translation id=\"Access_Field_phone\" lang=\"en\">Phone number</translation></translation-mappings>\n");
        // The form shows its title and prompt, plus a label for each user field taken from the
        // translation mapping Access_Field_ followed by the field name.
        String form = html(activity);
        assertTrue(form, form.contains(">Register<") && form.contains("Please give your details.")
                && form.contains(">Your name<") && form.contains(">Phone number<"));
        // Sending the inputs as a query registers the user. The page then greets them by name and
        // offers a start button.
        follow(activity, "?input-name=Ann&input-phone=555");
        assertTrue(html(activity).contains("start-button") && html(activity).contains("You are registered, Ann."));
        activity = rotate(); // the page once registered stays, with the user's name, and its Start opens the app
        assertTrue(html(activity).contains("You are registered, Ann.") && !contentShown(activity));
        // Following "?" sends nothing more and opens the content.
        follow(activity, "?");
        assertTrue(contentShown(activity));

        assertNotNull(activity.getNavigationView().getMenu().findItem(360));
        // With registration on, drawer item 360 exists. Item 350 opens the users page, where
        // adding a second user lists both and writes that day's users file under files/users.
        Launch.drawer(activity, 350);
        follow(activity, "?input-name=Ben&input-phone=777");
        assertTrue(html(activity).contains("Ann") && html(activity).contains("Ben"));
        assertTrue(new File(activity.getFilesDir(), "users/" + UserXmlWriter.fileNameFor(new Date())).exists());

        // Sharing opens a chooser whose wrapped intent holds one comma-separated line per user, in
        // registration order.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Ann,555,") && text.contains("\nBen,777,"));
    }

    @Test
    public void anExpiredAppShowsTheExpiryMessageAndStops() throws Exception {
        // An expiry date in the past shows the expiry message in a dialog, and the content never
        // appears.
        ReaderActivity activity = start(features("security", "expiry-type", "date", "expiry-date", "2020-01-01",
                "expiry-message", "This app has expired."));
        assertEquals("This app has expired.", message());
        assertFalse(contentShown(activity));
    }

    /**
     * Plays the chapter's audio from the book viewer (the sample's JHN-01.mp3, as in
     * AudioPlayerFragmentTest), then shares the app's link from the share page.
     */
    private static RecordingAnalyticsHandler playAudioAndShare() throws Exception {
        // Every asset file descriptor becomes an "asset@" source with its offset, and every source
        // reports a duration of 45000 ms with no preparation delay, so the player can prepare and
        // play.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(45000, 0));
        ReaderActivity activity = start(features("analytics", "enabled", "true", "share-usage-data", "true")
                + features("main", "share-app-link", "true"));
        // The first audio button click starts playback. Five seconds of looper time pass before
        // the second click pauses it, which gives the duration event its value of 5.
        find(page(activity).getView(), AudioButton.class).performClick();
        Launch.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // listened to, then paused
        find(page(activity).getView(), AudioButton.class).performClick();
        // Drawer item 300 opens the share page, and the first Button found on it shares the app's
        // link.
        Launch.drawer(activity, 300);
        find(page(activity).getView(), android.widget.Button.class).performClick();
        Launch.idle();
        // The first of the tracker's queued events is the handler that recorded every event during
        // the run.
        return (RecordingAnalyticsHandler) activity.getReaderApp().getAnalytics().getQueuedEvents().iterator().next();
    }

    @Test
    public void playingAudioAndSharingSendTheirEventsWhileUsageDataIsShared() throws Exception {
        List<AnalyticsEvent> events = playAudioAndShare().getEvents();
        // Both analytics settings are on, so all three events are kept in order. Their attribute
        // values come back as strings, with chapter 1 as "1".
        assertEquals(3, events.size());
        assertEquals("AudioPlay", events.get(0).getName());
        assertEquals("JHN", events.get(0).getAttributes().get("bookId"));
        assertEquals("1", events.get(0).getAttributes().get("chapter"));
        assertEquals("AudioDuration", events.get(1).getName());
        assertEquals("5", events.get(1).getAttributes().get("duration"));
        assertEquals("JHN", events.get(1).getAttributes().get("bookId"));
        assertEquals("ShareApp", events.get(2).getName());
        assertEquals("share-link", events.get(2).getAttributes().get("shareType"));
    }
}
