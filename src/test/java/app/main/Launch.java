/*
 * Test helpers that start ReaderActivity under Robolectric and drive it the way a user would:
 * tapping drawer items, pressing back, rotating, and reading what the toolbar and views show. The
 * open method is the single start path. It sets the has-run-before preference, builds the activity
 * and polls until the library is loaded. The static controller is shared state: only the last
 * started activity can be rotated. Every wait combines Thread.sleep with draining the paused main
 * looper, because background results are delivered through posted main-thread tasks.
 */
package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;

import org.robolectric.Robolectric;

/** Test support: starts the launcher activity as the user does and opens drawer items. */
public final class Launch {

    /** The controller of the activity the last start made (to rotate it). */
    public static org.robolectric.android.controller.ActivityController<ReaderActivity> controller;

    private Launch() {
    }

    /**
     * Starts the launcher activity and lets LoadLibraryTask finish. The app has run before, so it
     * reopens the last passage (the sample's contents "start-mode"); a first run shows the contents.
     */
    public static ReaderActivity start() throws InterruptedException {
        return start(true);
    }

    public static ReaderActivity start(boolean ranBefore) throws InterruptedException {
        // A system property lives for the whole JVM, so a definition path set by start(edit) would
        // otherwise carry over into later tests.
        System.clearProperty("app-definition"); // the sample's definition
        return open(ranBefore);
    }

    private static ReaderActivity open(boolean ranBefore) throws InterruptedException {
        // Runs before every build so that FileProvider resolves folders of this test's app and not
        // of an earlier one.
        clearFileProviderPaths();
        ((ReaderApplication) org.robolectric.RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putBoolean("has-run-before", ranBefore).commit();
        // setup() drives the activity through create, start, resume and visible, which begins the
        // library load.
        controller = Robolectric.buildActivity(ReaderActivity.class).setup();
        ReaderActivity activity = controller.get();
        // Polls at most 500 times with a 10 ms sleep each, about 5 seconds, and returns the
        // activity even if loading never finished, so callers' later asserts report the failure.
        for (int i = 0; i < 500 && !activity.isLibraryLoaded(); i++) {
            Thread.sleep(10);
            idle();
        }
        return activity;
    }

    /** Starts the app on a copy of the sample app definition as edit changes it (read again by restart). */
    public static ReaderActivity start(java.util.function.UnaryOperator<String> edit) throws Exception {
        String xml;
        try (java.io.InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open("app-definition.xml")) {
            // The \A delimiter makes the whole stream a single token; an empty asset would make
            // next() throw NoSuchElementException.
            xml = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        java.io.File copy = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "app-definition.xml");
        java.nio.file.Files.write(copy.toPath(), edit.apply(xml).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The property stays set after this call, so restart() reads the edited copy again until
        // start() clears it.
        System.setProperty("app-definition", copy.getPath());
        ((ReaderApp) org.robolectric.RuntimeEnvironment.getApplication()).setLibraryLoaded(false);
        // Marking the library unloaded first makes open() wait for a fresh read of the edited
        // definition instead of returning at once.
        return open(true);
    }

    /** Starts the app again as after it was closed: the library is read again, preferences and database stay. */
    public static ReaderActivity restart() throws InterruptedException {
        ((ReaderApp) org.robolectric.RuntimeEnvironment.getApplication()).setLibraryLoaded(false);
        return open(true);
    }

    /** FileProvider keeps the folders of the first test's app in a static cache; each test has new ones. */
    private static void clearFileProviderPaths() {
        try {
            // Reads the private static field by name; if the field is renamed, the reflective
            // exception is rethrown as IllegalStateException and the start fails.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first view of the type in the view and its children. */
    public static <T extends android.view.View> T find(android.view.View view, Class<T> type) {
        // A depth-first, pre-order search: the view itself is checked before its children, and
        // children are searched in index order.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Reached when neither the view nor any descendant matches.
        return null;
    }

    /** Every view of the type in the view and its children, added to found. */
    public static <T extends android.view.View> java.util.List<T> find(android.view.View view, Class<T> type, java.util.List<T> found) {
        // Appends matches in the same pre-order and returns the caller's list, so a new ArrayList
        // can be passed inline.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                find(((android.view.ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** Runs what is posted to the main thread. */
    public static void idle() {
        // Runs only tasks already due on the paused main looper; work still running on other
        // threads is not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (threads, executors, the local servers) finish for up to ms. */
    public static void settle(long ms) throws InterruptedException {
        // Makes ceil(ms / 20) rounds of sleep and idle. For example, 300 gives 15 rounds and 30
        // gives 2, at t = 0 and 20.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            idle();
        }
    }

    /** Turns the device: the activity is made again from its saved state. */
    public static ReaderActivity rotate() {
        android.content.res.Configuration turned = new android.content.res.Configuration(controller.get().getResources().getConfiguration());
        // Switches between the Configuration constants ORIENTATION_LANDSCAPE (2) and
        // ORIENTATION_PORTRAIT (1), so each call turns the device from whatever orientation it has
        // now.
        turned.orientation = turned.orientation == 2 ? 1 : 2;
        controller.configurationChange(turned).visible();
        idle();
        // After the configuration change the controller holds the recreated activity, so callers
        // must use this return value instead of the old reference.
        return controller.get();
    }

    /** The back key. */
    public static void back(ReaderActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    /** The screen type, then the words and the items the toolbar shows. */
    public static String toolbar(ReaderActivity activity) {
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The result has the form "type:" followed by each shown TextView's text plus "|", then
        // each visible menu title plus ",". For example, "52:About this Bible|" means one shown
        // text and no visible menu items.
        StringBuilder shown = new StringBuilder(activity.getScreenType() + ":");
        for (android.widget.TextView view : find(toolbar, android.widget.TextView.class, new java.util.ArrayList<>())) {
            // isShown also requires every ancestor to be visible, so text in hidden parts of the
            // toolbar is left out.
            shown.append(view.isShown() ? view.getText() + "|" : "");
        }
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            shown.append(toolbar.getMenu().getItem(i).isVisible() ? toolbar.getMenu().getItem(i).getTitle() + "," : "");
        }
        return shown.toString();
    }

    /** Opens Settings from the drawer and taps the entry with the title. */
    public static void setting(ReaderActivity activity, String title) {
        drawer(activity, 400);
        android.webkit.WebView page = find(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView(), android.webkit.WebView.class);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // Takes the last "S-" that comes before the entry's ">title<" text, which is taken to be
        // the start of that entry's link. If the title is absent, both searches give -1 and
        // substring throws.
        String link = html.substring(html.lastIndexOf("S-", html.indexOf(">" + title + "<")));
        // The link runs up to its closing quote. It is passed straight to the page's
        // WebViewClient, because the shadow WebView does not follow links by itself.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.substring(0, link.indexOf('"')));
        idle();
    }

    /** Taps the drawer item with the given id. */
    public static void drawer(ReaderActivity activity, int id) {
        MenuItem item = activity.getNavigationView().getMenu().findItem(id);
        // An id missing from the navigation menu is still dispatched, wrapped in a RoboMenuItem
        // that carries only the id.
        activity.onNavigationItemSelected(item != null ? item
                : new org.robolectric.fakes.RoboMenuItem(id));
        idle();
    }
}
