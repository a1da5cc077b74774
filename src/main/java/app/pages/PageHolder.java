/*
 * Holds the pages of one book's tab: the scroll view, the layout that page views go into, a list
 * and a map of pages, and the page count and current page index. reset empties the layout and both
 * collections and zeroes both counters. pageCount and currentPage change only through their
 * setters and are not derived from the list.
 */
package app.pages;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.widgets.ObservableScrollView;
import tabs.TabHolder;

public class PageHolder extends TabHolder {
   private final ObservableScrollView settings;
   private final LinearLayout container;
   private final String bookName;
   
   private final List pages;
   private final Map pageMap;

   private int pageCount = 0;
   private int currentPage = 0;
   
   public PageHolder(String bookName, ObservableScrollView settings, LinearLayout container) {
      // The scroll view and the book name also go to the TabHolder superclass.
      super(settings, bookName);
      this.bookName = bookName;
      this.settings = settings;
      this.container = container;

      this.pages = new ArrayList();
      this.pageMap = new HashMap();
   }
   
   public void reset() {
      this.container.removeAllViews();
      this.pages.clear();
      this.pageMap.clear();
      this.pageCount = 0;
      this.currentPage = 0;
   }
   
   public Map getPageMap() {
      return this.pageMap;
   }
   
   public List getPages() {
      return this.pages;
   }
   
   public LinearLayout getContainer() {
      return container;
   }

   public ObservableScrollView getSettings() {
      return settings;
   }

   public String getBookName() {
      return bookName;
   }
   
   public int getCurrentPage() {
      return currentPage;
   }
   
   public int getPageCount() {
      return pageCount;
   }

   public void setCurrentPage(int currentPage) {
      this.currentPage = currentPage;
   }

   public void setPageCount(int pageCount) {
      this.pageCount = pageCount;
   }
}
