/*
 * Holds one content item: a title, label and description fixed at construction, plus an optional
 * heading, subheading, thumbnail, image, order and visibility that can be set later. Entries are
 * added through addEntry, which builds a ThemeTarget from a description and extras map and appends
 * it to a list created on first use. The has methods let callers test optional fields before
 * reading them. hasEntries reads the field directly, while getEntries creates the list.
 */
package app.model;

import app.model2.Visibility;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.css.CssStyle;
import app.util.StringUtils;

public class ContentItem {

  private String title;
  /**
   * Starts at Visibility.DEFAULT, so getVisibility returns a non-null value unless setVisibility
   * is given null.
   */
  private Visibility visibility = Visibility.DEFAULT;
  /**
   * Raw list that stays null until getEntries or addEntry first runs.
   */
  private List entries;
  private String label;
  private String description;
  private String heading;
  private String subheading;
  private Map extras;
  private CssStyle attachment;
  private int order;
  private Uri thumbnail;
  private Uri image;

  public ContentItem(String title, String label, String content) {
    this.title = title;
    this.label = label;
    this.description = content;
    // No method in this class assigns extras or attachment afterwards, so getExtras and
    // getAttachment return null and hasAttachment returns false.
    this.extras = null;
    this.attachment = null;
  }

  public void addEntry(String description, Map extras) {
    ThemeTarget entry = new ThemeTarget(description, extras);
    getEntries().add(entry);
  }

  /**
   * Creates the list on the first call. The caller gets the field itself, so anything added to the
   * returned list is seen by hasEntries.
   */
  public List getEntries() {
    if (this.entries == null) {
      this.entries = new ArrayList();
    }
    return this.entries;
  }

  public String getTitle() {
    return this.title;
  }

  public CssStyle getAttachment() {
    return this.attachment;
  }
  
  public String getHeading() {
    return this.heading;
  }

  public Uri getImage() {
    return this.image;
  }
  
  public Map getExtras() {
    return this.extras;
  }

  public String getSubheading() {
    return this.subheading;
  }
  
  public Uri getThumbnail() {
    return this.thumbnail;
  }
  
  public int getOrder() {
    return this.order;
  }
  
  public Visibility getVisibility() {
    return this.visibility;
  }
  
  public String getDescription() {
    return this.description;
  }

  public String getLabel() {
    return this.label;
  }

  /**
   * Does not create the list, and returns false both when there is no list and when it is empty.
   */
  public boolean hasEntries() {
    return this.entries != null && !this.entries.isEmpty();
  }

  public boolean hasAttachment() {
    return this.attachment != null;
  }

  public boolean hasImage() {
    return this.image != null;
  }
  
  /**
   * Uses StringUtils.isNotEmpty rather than the plain null checks used for the Uri fields.
   */
  public boolean hasSubheading() {
    return StringUtils.isNotEmpty(this.subheading);
  }

  public boolean hasThumbnail() {
    return this.thumbnail != null;
  }
  
  public void setHeading(String heading) {
    this.heading = heading;
  }


  public void setImage(Uri image) {
    this.image = image;
  }

  public void setSubheading(String subheading) {
    this.subheading = subheading;
  }

  public void setThumbnail(Uri thumbnail) {
    this.thumbnail = thumbnail;
  }
  
  public void setOrder(int order) {
    this.order = order;
  }

  public void setVisibility(Visibility visibility) {
    this.visibility = visibility;
  }

}
