/*
 * Shows the about page as HTML in the fragment's web view and routes the links tapped in it.
 * loadContent fills a fresh ReferenceList while the page is built, and handleUrl later looks up
 * "R-" links by number in that same list, so a link resolves against the page that was loaded
 * last. The host activity supplies the link and navigation listeners in onAttach.
 */
package app.reader;

import android.app.Activity;
import android.content.Context;

import app.audiobook.ui.BottomNavFragment;
import app.audiobook.ui.HtmlPageFragment;
import app.listeners.LinkListener;
import app.main.ContentManager;
import app.main.ReaderApp;
import app.navigation.PlaylistSection;
import app.publication.Bible;
import app.publication.Reference;
import app.publication.ReferenceList;
import app.util.StringUtils;

public class AboutFragment extends HtmlPageFragment {
    private LinkListener linkListener;
    private ReferenceList pageSource;

    private ContentManager getHostState() {
        return ((ReaderApp) getHostApp()).getContentManager();
    }

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    protected void loadContent() {
        showNavigationDefault(PlaylistSection.ABOUT);
        String locale = getHostState().getLocale();
        // A new list for each load, so the numbers in the page built next match this list and not
        // an older one.
        pageSource = new ReferenceList();
        String content = getHostState().getPageBuilder().buildAboutPage(locale, pageSource);
        getWebView().loadHtml(content);
    }

    @Override
    protected void handleUrl(String url) {
        String normalizedUrl = StringUtils.normalize(url);
        if (normalizedUrl.startsWith("R-")) {
            // For "R-12" this reads 12 and takes that entry from the list filled in loadContent.
            int id = Integer.parseInt(normalizedUrl.substring(2));

            Reference reference = pageSource.getReference(id);
            Bible bible = getHostState().getSession().getCurrentBible();
            linkListener.onReferenceSelected(bible, reference, 0);
        } else {
            // Links without the "R-" prefix fall through to the base page handling.
            super.handleUrl(url);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Listeners are only set when the context is an activity; otherwise they keep their
        // current values.
        if (context instanceof Activity) {
            Activity a = (Activity) context;

            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception.
            try {
                linkListener = (LinkListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a + " must implement LinkListener");
            }
            try {
                navItemListener = (BottomNavFragment.NavItemListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a + " must implement OnBottomNavigationMenuListener");
            }
        }
    }
}
