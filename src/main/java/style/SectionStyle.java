/*
 * Holds one page's media fields. The page number is fixed at construction; label, picture file,
 * caption, text and speaker start null and are set one by one.
 */
package style;

import app.model2.ImageMotion;

import java.util.ArrayList;
import java.util.List;

/**
 * The label, picture, caption, text, speaker and picture motions of a page of a book, kept by
 * page number so they survive a reload of the book's pages (see Publication.getOrCreateMedia).
 */
public class SectionStyle {

    /**
     * The number the record is kept by; it is final, so a record always belongs to the same page.
     */
    private final int pageNumber;
    private String label;
    private String imageFile;
    private String caption;
    private String text;
    private String character;
    /**
     * Motions are appended in call order, duplicates included; the list starts empty.
     */
    private final List motions = new ArrayList();

    public SectionStyle(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getImageFile() {
        return imageFile;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The text read on the page of a picture story. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    public void addMotion(ImageMotion motion) {
        motions.add(motion);
    }
}
