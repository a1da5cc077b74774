/*
 * Holds one reader annotation. Its type and element are fixed when it is built; its text, colour,
 * dates and reference can change. Both dates start as the construction date, and only
 * setDateModified moves the modified date.
 */
package app.annotation;

import java.util.Date;

import app.publication.Reference;

/**
 * A bookmark, highlight or note the reader put on one element of a page (a verse element such as
 * "v16"). It is stored as a row of the annotations table (see app.main.AnnotationStorage); id is
 * that row's id, 0 until it is saved.
 */
public class Annotation {

    private long id;
    private final AnnotationType type;
    private final String elementId;
    /**
     * Starts empty, and setText turns null into empty, so getText never returns null.
     */
    private String text = "";
    /**
     * Used as the highlight pen; it is 0 until set, so a highlight given no pen uses pen 0.
     */
    private int color;
    private Date dateCreated;
    private Date dateModified;
    /**
     * Null until setReference is called; hasReference tests for it, and sorting and the reference
     * text fall back when it is absent.
     */
    private Reference reference;

    public Annotation(AnnotationType type, String elementId, Date date) {
        this.type = type;
        this.elementId = elementId;
        this.dateCreated = date;
        this.dateModified = date;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public AnnotationType getType() {
        return type;
    }

    /** The page element the annotation is on; the page's selectElements takes it. */
    public String getElementIds() {
        return elementId;
    }

    /** Note text, or the label of a bookmark. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
    }

    /** The pen (0-9) of a highlight: its colour class on the page is "hlp" + color. */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** The suffix of the page's highlight class of the pen, e.g. "2" for "hlp2". */
    public String getHelpSuffix() {
        // Only the colour number as a string: colour 2 gives 2, with no padding.
        return Integer.toString(color);
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getDateModified() {
        return dateModified;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    public boolean hasReference() {
        return reference != null;
    }

    /** Where the annotation is: collection, book, chapter and verse. */
    public Reference getReference() {
        return reference;
    }

    public void setReference(Reference reference) {
        this.reference = reference;
    }
}
