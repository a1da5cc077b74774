/*
 * Holds a page view and a title key, both fixed, plus an icon resource that stays 0 until setIcon
 * is called.
 */
package tabs;

import android.view.View;

/**
 * A page of a tab pager (see TabPagerAdapter): the page's view, and the key of its title or the
 * icon its tab shows.
 */
public class TabHolder {
    private final View page;
    private final String titleKey;
    private int icon = 0;

    /**
     * The one-argument form uses an empty title key.
     */
    public TabHolder(View page) {
        this(page, "");
    }

    public TabHolder(View page, String titleKey) {
        this.page = page;
        this.titleKey = titleKey;
    }

    /** The page's view. */
    public View getSettings() {
        return page;
    }

    /** The key of the tab's title ("" for a tab that shows only its icon). */
    public String getBookName() {
        return titleKey;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
