/*
 * Runs BibleService against a local BiblePlatformServer and checks the language list, the Bibles
 * of one language and a passage split into chapter lines. The server starts once for the class,
 * and its address goes into the system property landatro.base-url before any test runs. Each test
 * sets an app key, starts one asynchronous load, blocks in await until a callback fires, and then
 * reads what the service kept.
 */
package landatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.renvaren.app.lib.scripture.landatro.response.BibleItem;
import org.renvaren.app.lib.scripture.landatro.response.LanguageItem;

import server.BiblePlatformServer;

public class BibleServiceTest {
    private static BiblePlatformServer platform;
    /**
     * A new service for each test, because JUnit makes a new instance per test method; only the
     * static server is shared between tests.
     */
    private final BibleService service = new BibleService();

    @BeforeClass
    public static void startPlatform() throws IOException {
        // Port 0 is passed, and the address actually used is read back through getBaseUrl.
        platform = new BiblePlatformServer(0);
        System.setProperty("landatro.base-url", platform.getBaseUrl());
    }

    @AfterClass
    public static void stopPlatform() {
        platform.stop();
    }

    @Test
    public void loadsLanguagesWithBibles() throws InterruptedException {
        service.setAppKey("app-key");
        // Without a country three languages come back; with "US", Français drops out, so the
        // country code narrows the list.
        assertEquals("OK", await(callback -> service.loadLanguages(null, true, callback)));
        assertEquals(Arrays.asList("English", "Español", "Français"), names(service.getLanguages()));
        assertEquals("OK", await(callback -> service.loadLanguages("US", true, callback)));
        assertEquals(Arrays.asList("English", "Español"), names(service.getLanguages()));
    }

    @Test
    public void loadsBiblesOfALanguage() throws InterruptedException {
        service.setAppKey("app-key");
        assertEquals("OK", await(callback -> service.loadBibles("spa", false, callback)));
        List<BibleItem> bibles = service.getBibles();
        assertEquals(1, bibles.size());
        assertEquals(201, bibles.get(0).getId());
        assertEquals("Biblia de Ejemplo", bibles.get(0).getLocalizedTitle());
    }

    @Test
    public void loadsAPassageAsChapterLines() throws InterruptedException {
        service.setAppKey("app-key");
        // The success message of loadPassage is the passage's HTML, and getPassage turns chapter 1
        // of it into marker lines. A cross-reference stays inline as \x ... \x*, and the first two
        // verse lines keep a trailing space that the last one does not.
        String html = await(callback -> service.loadPassage(101, "JHN", 1, callback));
        assertEquals(Arrays.asList(
                "\\c 1",
                "\\s The Word Became Flesh",
                "\\p",
                "\\v 1 In the beginning was the Word, and the Word was with God, and the Word was God. ",
                "\\v 2 The same was in the beginning with God.\\x + GEN 1:1\\x* ",
                "\\v 3 All things were made through him."), service.getPassage(1, html));
    }

    /**
     * The list is raw, so each element is cast to LanguageItem, and an element of any other type
     * fails the test with a ClassCastException.
     */
    private static List<String> names(List languages) {
        List<String> names = new ArrayList<>();
        for (Object language : languages) {
            names.add(((LanguageItem) language).getLocalizedLanguageName());
        }
        return names;
    }

    /** Runs one request and returns its success message, or the error or failure message marked as such. */
    private static String await(Consumer<ResultCallback> request) throws InterruptedException {
        // The latch lets the test thread wait for a callback that may come on another thread. The
        // one-slot array holds the message because an anonymous class can only capture effectively
        // final locals.
        CountDownLatch done = new CountDownLatch(1);
        String[] result = new String[1];
        request.accept(new ResultCallback() {
            public void onResponseSuccess(String message) {
                result[0] = message;
                done.countDown();
            }

            public void onResponseError(String message) {
                // Prefixing errors and failures means a test that expects "OK" shows the service's
                // own message when it fails.
                result[0] = "error: " + message;
                done.countDown();
            }

            public void onFailure(String message) {
                result[0] = "failure: " + message;
                done.countDown();
            }
        });
        // Ten seconds with no callback fails the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }
}
