/*
 * Holds the settings of one assistant task and decides whether the task applies to a reference. A
 * reference matches when the task is active, the book passes the include, exclude and testament
 * lists, and the Bible passes the list from getVerses. matchesScope also requires the scope to be
 * among the allowed scopes. A new instance is active, accepts all Bibles and all scopes, lists
 * both testaments, and has empty include and exclude lists.
 */
package app.assistant;

import app.model2.Catalog;
import app.model2.LocaleEntry;

import app.publication.Bible;
import app.publication.BookHelper;
import app.publication.Reference;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import app.util.StringUtils;

public class AssistantSettings {
  // MISC - FIELDS

  private EnumSet scopes;
  private boolean allBooks;
  private List excludes;
  private List testaments;
  private List includes;
  private List verses;
  private boolean active;
  private final LocaleEntry footerText;
  private final LocaleEntry taskText;
  private float fontScale;
  private final Catalog formatter;
  private String searchText;

  public EnumSet getScopes() {
    return scopes;
  }

  public List getExcludes() {
    return excludes;
  }

  public List getTestaments() {
    return testaments;
  }

  public List getIncludes() {
    return includes;
  }

  public List getVerses() {
    // The list is created on first use, so callers never receive null, while hasVerses still
    // reports false until items are added.
    if (verses == null) {
      verses = new ArrayList();
    }
    return verses;
  }

  public LocaleEntry getFooterText() {
    return footerText;
  }

  public String getSearchText() {
    return searchText;
  }

  public float getFontScale() {
    return fontScale;
  }

  public LocaleEntry getTaskText() {
    return taskText;
  }

  public boolean hasVerses() {
    return verses != null && !verses.isEmpty();
  }

  /**
   * With allBooks false, the Bible id must equal the id of some Bible in getVerses; an empty list
   * then matches nothing.
   */
  public boolean matchesBook(String book) {
    boolean result = isAllBooks();

    if (!result) {
      for (Bible b : (List<Bible>) getVerses()) {
        if (b.getId().equals(book)) {
          result = true;
          break;
        }
      }
    }

    return result;
  }

  /**
   * An explicit include wins over an exclude. Otherwise a book that is not excluded passes when
   * its testament is listed. With the default testaments OT and NT, a book of testament OT passes
   * unless it is excluded, and an empty book id never passes.
   */
  public boolean isIncludedBook(String book) {
    boolean result = false;

    if (StringUtils.isNotEmpty(book)) {
      if (getIncludes().contains(book)) {
        result = true;
      } else if (!getExcludes().contains(book)) {
        String testament = BookHelper.getTestament(book);
        if (getTestaments().contains(testament)) {
          result = true;
        }
      }
    }

    return result;
  }

  public boolean matchesReference(Reference r) {
    boolean result = isActive() && isIncludedBook(r.getBookId()) && matchesBook(r.getBibleId());

    return result;
  }

  public boolean matchesScope(Reference r, ReferenceScope scope) {
    return matchesReference(r) && getScopes().contains(scope);
  }

  public boolean isActive() {
    return active;
  }

  public boolean isAllBooks() {
    return allBooks;
  }

  public void setActive(boolean value) {
    active = value;
  }

  public void setExcludes(String value) {
    this.excludes = parseList(value);
  }

  public void setTestaments(String value) {
    this.testaments = parseList(value);
  }

  public void setIncludes(String value) {
    this.includes = parseList(value);
  }

  public void setSearchText(String searchText) {
    this.searchText = searchText;
  }

  // MISC - STATIC METHODS

  public static float defaultFontScale() {
    return 0.7f;
  }

  /**
   * The value must not be null, because it is trimmed before it is split at commas.
   */
  public static List parseList(String list) {
    return StringUtils.split(list.trim(), ',', true);
  }

  // MISC - CONSTRUCTORS

  public AssistantSettings() {
    allBooks = true;
    active = true;
    footerText = new LocaleEntry();
    taskText = new LocaleEntry();
    fontScale = defaultFontScale();
    searchText = "";
    scopes = EnumSet.allOf(ReferenceScope.class);
    formatter = new Catalog();
    testaments = new ArrayList();
    testaments.add("OT");
    testaments.add("NT");
    includes = new ArrayList();
    excludes = new ArrayList();
  }
}
