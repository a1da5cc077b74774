/*
 * Holds the settings of one tab type. These are the id it was created with, its label entries per
 * language, a style that starts as TEXT, a layout that stays null until set, and its assets. The
 * label entries and the asset list are created once and are filled through their getters.
 */
package app.theme;

import app.model2.AssetList;
import app.model2.LocaleEntry;
import app.model2.TabLayout;

/**
 * A tab type of the app (tab-type element): its label per language, style, layout and icons.
 */
public class Tab {
    private final String id;
    private final LocaleEntry tabContent = new LocaleEntry();
    private TabStyle style = TabStyle.TEXT;
    private TabLayout layout;
    private final AssetList assetList = new AssetList();

    public Tab(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public LocaleEntry getTabContent() {
        return tabContent;
    }

    public TabStyle getStyle() {
        return style;
    }

    public void setStyle(TabStyle style) {
        this.style = style;
    }

    public TabLayout getLayout() {
        return layout;
    }

    public void setLayout(TabLayout layout) {
        this.layout = layout;
    }

    public AssetList getAssetList() {
        return assetList;
    }
}
