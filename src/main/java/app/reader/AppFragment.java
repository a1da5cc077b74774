/*
 * A base fragment that tells its activity it has attached, but only when the activity implements
 * Host. Host lists what a screen may ask of the activity, and MenuHost lets the activity handle
 * drawer items.
 */
package app.reader;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

/**
 * A screen of the main activity; the activity is its Host (and its MenuHost for drawer items).
 */
public class AppFragment extends Fragment {

    /** What a screen asks of the activity that shows it. */
    public interface Host {
        void onFragmentAttached(AppFragment fragment);

        void showFragment(Fragment fragment, String tag);

        void setScreenType(int screenType);

        int getScreenType();

        void refreshActionBar();

        void onSubScreenClosed();

        void hideKeyboard();

        int getContentContainerId();

        void onRestartRequested();
    }

    /** Opens a navigation drawer item. */
    public interface MenuHost {
        boolean onMenuItemSelected(MenuItem item);
    }

    @Override
    public void onAttach(android.content.Context context) {
        // The framework attach runs first, so the fragment is attached before the host hears of
        // it.
        super.onAttach(context);
        // An activity that is not a Host gets no callback; the screen still attaches.
        if (context instanceof Host) {
            ((Host) context).onFragmentAttached(this);
        }
    }
}
