/*
 * Holds one piece of text tagged with a content section. Two entries are equal when they share the
 * same section constant and have equal text.
 */
package app.theme;

public class ContentEntry {

    private String text;
    private ContentSection section;

    public ContentEntry(ContentSection section, String text) {
        this.text = text;
        this.section = section;
    }

    public String getText() {
        return text;
    }

    public ContentSection getSection() {
        return section;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = obj instanceof ContentEntry;
        if (equal) {
            ContentEntry contentEntry = (ContentEntry) obj;
            equal = section == contentEntry.getSection();
            if (equal) {
                // This entry's text must be non-null here, or the comparison throws
                // NullPointerException.
                equal = text.equals(contentEntry.getText());
            }
        }
        return equal;
    }
}
