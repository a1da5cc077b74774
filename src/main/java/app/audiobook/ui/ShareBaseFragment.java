/*
 * Sits between HtmlPageFragment and the concrete screens. loadContent delegates to render and
 * handleUrl to handleAction, whose default passes back to the superclass handleUrl, so a screen
 * overrides only the step it needs. The page id is the menu id, which is the fragment id, and
 * onReload rebuilds only while a view exists.
 */
package app.audiobook.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base of the app's content screens (the share screen and the HTML content pages): a page id the
 * host reads, the page built by render and its links handled by handleAction unless a screen
 * overrides loadContent and handleUrl themselves.
 */
public abstract class ShareBaseFragment extends HtmlPageFragment {
    private View mainView;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Stored before the super call, so it is already set before anything the superclass does
        // with the view.
        mainView = view;
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public int getPageId() {
        return getMenuId();
    }

    public int getMenuId() {
        return getFragmentId();
    }

    @Override
    protected void loadContent() {
        render();
    }

    /** Builds the page; a screen with no page of its own shows an empty one. */
    protected void render() {
        if (getWebView() != null) {
            getWebView().loadHtml("");
        }
    }

    @Override
    protected void handleUrl(String url) {
        handleAction(url);
    }

    protected void handleAction(String link) {
        // Calls the superclass handleUrl directly; calling this class's handleUrl would route back
        // here and recurse.
        super.handleUrl(link);
    }

    /** Builds the page again (e.g. after the library or the language changed). */
    public void onReload() {
        // getView is null before the view is created and after it is destroyed; then nothing is
        // rebuilt.
        if (getView() != null) {
            loadContent();
        }
    }

    protected String getLocalizedString(String key) {
        return localize(key);
    }

    /** The screen's view, kept when it is gone (as the reader's pages keep theirs): what is posted late to it is not shown. */
    protected View getMainView() {
        return mainView != null ? mainView : getView();
    }
}
