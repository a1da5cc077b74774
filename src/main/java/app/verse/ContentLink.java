/*
 * Holds one item of a contents screen as mutable state filled through setters and read through
 * has/is helpers. The link type decides what the item opens: a reference item turns its key into a
 * Reference, and a feed heading reports its key as a FEED target. Any other item reads its target
 * and target type from the attributes map. The background and padding setters also switch their
 * ThemeTarget to CUSTOM, so the theme's values apply only until one of them is called. Carousels
 * and grids keep their entries in the children list.
 */
package app.verse;

import app.colors.ColorSetting;
import app.model2.LocaleEntry;
import app.publication.Reference;
import app.util.StringUtils;
import app.contents.LinkTargetType;
import app.theme.ReaderState;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of a contents screen: its title and subtitle, image and layout, and what it opens
 * (a passage, another screen, a feed ...). Carousels and grids hold their items as children.
 */
public class ContentLink {

    /**
     * The key doubles as the passage text of a reference item, e.g. "JHN.3.16", and as the feed
     * named by a feed heading.
     */
    private String key;
    /**
     * By default an item is a plain one linking to another screen, with the image left, the text
     * right, and the theme's background and padding.
     */
    private ContentType type = ContentType.DEFAULT;
    private LinkType linkType = LinkType.LINK_TO_SCREEN;
    private FeedType feedType;
    private ItemLayout layout = ItemLayout.IMAGE_LEFT_TEXT_RIGHT;
    private final LocaleEntry title = new LocaleEntry();
    private final LocaleEntry subtitle = new LocaleEntry();
    private String image;
    private String audio;
    private String feedId;
    private final ContentAttributes attributes = new ContentAttributes();
    private ThemeTarget backgroundTarget = ThemeTarget.DEFAULT;
    private ThemeTarget paddingTarget = ThemeTarget.DEFAULT;
    private ColorSetting backgroundColor;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private int paddingLeft;
    /**
     * An empty list means the item shows in every language; see isAvailableIn.
     */
    private final List<String> languages = new ArrayList<>();
    private final List<ContentLink> children = new ArrayList<>();
    /**
     * Null unless setLayoutChange was called; hasLayoutChange tests this field.
     */
    private ReaderState layoutChange;

    /** What a link that is not a passage opens (attribute "target-type"), and what it names ("target"). */
    public LinkTargetType getTargetType() {
        if (feedType == FeedType.FEED) {
            return LinkTargetType.FEED; // a feed section's heading: its key is the feed
        }
        // The attribute is upper-cased and its hyphens turned into underscores, so "a-b" names the
        // constant A_B, and a missing or empty value reads as "website"; valueOf throws
        // IllegalArgumentException when no constant has the resulting name.
        return LinkTargetType.valueOf(attributes.getAttribute("target-type", "website").toUpperCase().replace('-', '_'));
    }

    public String getTarget() {
        // This must agree with getTargetType: a feed heading names its feed by its key, and any
        // other item names its target by the "target" attribute, which may be null.
        return feedType == FeedType.FEED ? key : attributes.get("target");
    }

    /** The layout a passage link switches to before it opens (null: the layout stays). */
    public boolean hasLayoutChange() {
        return layoutChange != null;
    }

    public ReaderState getLayoutChange() {
        return layoutChange;
    }

    public void setLayoutChange(ReaderState layoutChange) {
        this.layoutChange = layoutChange;
    }

    public ContentAttributes getOptions() {
        return attributes;
    }

    public ContentLink(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ContentType getType() {
        return type;
    }

    public void setType(ContentType type) {
        this.type = type;
    }

    public boolean isHeading() {
        return type == ContentType.HEADING;
    }

    public LinkType getLinkType() {
        return linkType;
    }

    public void setLinkType(LinkType linkType) {
        this.linkType = linkType;
    }

    public boolean isReference() {
        return linkType == LinkType.LINK_TO_REFERENCE;
    }

    /** The passage a reference item opens, read from its key, e.g. "JHN.3.16"; null otherwise. */
    public Reference getReference() {
        // A new Reference is built on each call; a non-reference item or an empty key gives null.
        return isReference() && StringUtils.isNotEmpty(key) ? new Reference(key) : null;
    }

    public void setFeedType(FeedType feedType) {
        this.feedType = feedType;
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public ItemLayout getLayout() {
        return layout;
    }

    public void setLayout(ItemLayout layout) {
        this.layout = layout;
    }

    public LocaleEntry getTitle() {
        return title;
    }

    public boolean hasTitle() {
        return !title.isEmpty();
    }

    public LocaleEntry getSubtitle() {
        return subtitle;
    }

    public boolean hasSubtitle() {
        return !subtitle.isEmpty();
    }

    public boolean hasText() {
        // The title and subtitle count only when their LocaleEntry holds entries; one of the two
        // is enough.
        return hasTitle() || hasSubtitle();
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean hasImage() {
        return StringUtils.isNotEmpty(image);
    }

    public boolean hasImageWidth() {
        // Only the key's presence is checked, so an empty "image-width" value also counts.
        return attributes.containsKey("image-width");
    }

    public String getAudio() {
        return audio;
    }

    public boolean hasAudio() {
        return StringUtils.isNotEmpty(audio);
    }

    /** Where the item's audio comes from: the item itself. */
    public ContentLink getSource() {
        return this;
    }

    /** The audio file the item plays (the same in each language). */
    public String resolveTitle(String locale) {
        return getAudio();
    }

    public ContentAttributes getAttributes() {
        return attributes;
    }

    public ThemeTarget getBackgroundTarget() {
        return backgroundTarget;
    }

    /** The item's own background colour; a CUSTOM background without one uses the given colour. */
    public void setBackgroundColor(ColorSetting color) {
        // Any call marks the background CUSTOM, even with null; getColorOverride then falls back
        // to the caller's colour.
        this.backgroundColor = color;
        this.backgroundTarget = ThemeTarget.CUSTOM;
    }

    public ColorSetting getColorOverride(ColorSetting defaultColor) {
        // The caller passes the theme's colour, which is used only while no own colour is set.
        return backgroundColor != null ? backgroundColor : defaultColor;
    }

    public ThemeTarget getPaddingTarget() {
        return paddingTarget;
    }

    public void setPadding(int top, int right, int bottom, int left) {
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
        this.paddingLeft = left;
        // The values are stored as given, and the target flips to CUSTOM so callers use them
        // instead of the theme's.
        this.paddingTarget = ThemeTarget.CUSTOM;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public boolean isAvailableIn(String language) {
        // With languages ["en"], "fr" gives false; with none listed, any language gives true.
        return languages.isEmpty() || languages.contains(language);
    }

    public List<ContentLink> getChildren() {
        // The list itself is returned, so a carousel or grid is filled by adding to it.
        return children;
    }
}
