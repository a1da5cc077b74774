/*
 * Describes one image file and how it is shown: its file name in the assets' images folder, its
 * size, language, zoom and resizing, its placements and its normalized text area. Several methods
 * are second names for others (getFilename, getPath, getMargins, hasMargins), so both spellings
 * give the same answer. Width, height and resizing width start at 0, which the has methods read as
 * not set; zoom and resizing start at their DEFAULT values.
 */
package app.model2;

import app.util.StringUtils;

import model.ImageResizing;
import model.ImageZoom;

import placement.PlacementList;

/**
 * An image file of the app (a background, an illustration, an icon), kept in the "images" folder
 * of the assets, with its size, its language, how it is shown and, for a background, the area
 * that text is drawn in.
 */
public class Artwork {
    private static final String FOLDER = "images";

    private String fileName;
    private int width = 0;
    private int height = 0;
    private String language;
    private ImageZoom zoom = ImageZoom.DEFAULT;
    private ImageResizing resizing = ImageResizing.DEFAULT;
    private int resizingWidth = 0;
    private PlacementList placements;
    private NormalizedRect textArea;

    public String getFileName() {
        return this.fileName;
    }

    public String getFilename() {
        return getFileName();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** The element text of an artwork is its file name. */
    public void setText(String text) {
        setFileName(text);
    }

    /**
     * The file's path in the assets, e.g. "images/sky.jpg".
     */
    public String getAssetPath() {
        // Built by plain joining, so it does not look at whether a file name is set;
        // getAssetFilename is the variant that returns "" in that case.
        return FOLDER + "/" + this.fileName;
    }

    public String getPath() {
        return getAssetPath();
    }

    /**
     * The name of the file in the assets, with the folder or without it; "" when no file is set.
     */
    public String getAssetFilename(boolean withFolder) {
        // Checking first means an unset or empty name gives "" rather than a folder path. With the
        // name "sky.jpg", true gives "images/sky.jpg" and false gives "sky.jpg".
        if (StringUtils.isEmpty(this.fileName)) {
            return "";
        }
        return withFolder ? getAssetPath() : this.fileName;
    }

    public int getWidth() {
        return this.width;
    }

    public boolean hasWidth() {
        // A width of 0 or less counts as not known; hasHeight uses the same rule.
        return this.width > 0;
    }

    public int getHeight() {
        return this.height;
    }

    public boolean hasHeight() {
        return this.height > 0;
    }

    public String getLanguage() {
        return this.language;
    }

    public boolean hasLanguage() {
        return StringUtils.isNotEmpty(this.language);
    }

    public ImageZoom getZoom() {
        return this.zoom;
    }

    public ImageResizing getResizing() {
        return this.resizing;
    }

    public int getResizingWidth() {
        return this.resizingWidth;
    }

    /**
     * Created on first use; hasPlacements reads the field and never creates it.
     */
    public PlacementList getPlacements() {
        if (this.placements == null) {
            // The list is kept in the field once made, so later calls return the same list and
            // callers can add to it directly.
            this.placements = new PlacementList();
        }
        return this.placements;
    }

    public boolean hasPlacements() {
        // Reads the field directly so that asking never creates the list; an empty list counts as
        // no placements.
        return this.placements != null && !this.placements.isEmpty();
    }

    /**
     * The part of the image that text is drawn in, in fractions of the image size; null when the
     * image has none.
     */
    public NormalizedRect getTextArea() {
        return this.textArea;
    }

    public boolean hasTextArea() {
        return this.textArea != null;
    }

    public NormalizedRect getMargins() {
        // Margins here are the text area under another name.
        return getTextArea();
    }

    public boolean hasMargins() {
        return hasTextArea();
    }
}
