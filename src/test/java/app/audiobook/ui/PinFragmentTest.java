package app.audiobook.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.main.ReaderApplication;
import app.ui.AppHost;
import app.ui.NavIds;

/** The PIN lock: the configured PIN opens the next page; the fourth wrong PIN locks the app out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApplication.class)
public class PinFragmentTest {

    /** The app's activity with what it does on a PIN counted instead. */
    public static class Host extends app.main.BaseActivity {
        int lockouts;
        int entered = -1;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        public int getContentContainerId() {
            return android.R.id.content;
        }

        @Override
        public void onPinLockout() {
            lockouts++;
        }

        @Override
        public void onPinEntered(int nextPage) {
            entered = nextPage;
        }
    }

    private static final int[] DIGITS = {NavIds.pinButton0, NavIds.pinButton1, NavIds.pinButton2,
            NavIds.pinButton3, NavIds.pinButton4, NavIds.pinButton5, NavIds.pinButton6,
            NavIds.pinButton7, NavIds.pinButton8, NavIds.pinButton9};

    private static void type(View root, String pin) {
        for (char c : pin.toCharArray()) {
            root.findViewById(DIGITS[c - '0']).performClick();
        }
    }

    @Test
    public void locksOutOnTheFourthWrongPinAndOpensOnTheRightOne() {
        AppHost app = (AppHost) RuntimeEnvironment.getApplication();
        app.getAppContext().getAppDefinition().getSecurity().setPin("2468");
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PinFragment.newInstance(1), "PIN").commitNow();
        View root = host.getSupportFragmentManager().findFragmentByTag("PIN").getView();

        for (int i = 0; i < 3; i++) {
            type(root, "1111");
        }
        assertEquals(0, host.lockouts);
        type(root, "1111");
        assertEquals(1, host.lockouts);
        assertEquals(-1, host.entered);

        type(root, "2468");
        assertEquals(1, host.entered);
    }
}
