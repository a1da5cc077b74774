/*
 * Shows one prebuilt view per TabHolder as a ViewPager page. The holder's settings view is added
 * to the container when its page is instantiated, serves as that page's key, and is removed when
 * the page is destroyed.
 */
package app.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import tabs.TabHolder;

import app.util.LocalizedStrings;

public class TabPagerAdapter extends PagerAdapter {


    private List pageHolders;


    public TabPagerAdapter(List list) {
        this.pageHolders = list;
    }

    private String localize(String key) {
        return LocalizedStrings.INSTANCE.get(key);
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public int getCount() {
        return pageHolders.size();
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public CharSequence getPageTitle(int position) {
        // The holder's book name is used as a localization key to produce the tab title.
        return localize(((TabHolder) pageHolders.get(position)).getBookName());
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(((TabHolder) pageHolders.get(position)).getSettings());
        return ((TabHolder) pageHolders.get(position)).getSettings();
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public boolean isViewFromObject(View view, Object object) {
        // Pages match by identity, since instantiateItem returns the same view it added.
        return view == ((View) object);
    }
}
