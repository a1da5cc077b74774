/*
 * Collects, for one page render, the notes, references, images, annotations and videos its links
 * point to. Each register or add method appends an item and returns its 0-based position. That
 * position is the n the page writes into links like "F-n", "R-n" or "I-n", and the matching get
 * method reads it back. clear() must run before the page is written again so the numbers restart
 * from 0. The hints and the chapter survive it.
 */
package app.publication;

import java.util.ArrayList;
import java.util.List;

import app.annotation.Annotation;
import app.annotation.AnnotationList;
import app.render.RenderSettings;
import app.settings.VideoRegistry;
import media.VideoItem;
import media.VideoList;

/**
 * What rendering a page collects about it: its media, and the notes gathered while its text
 * is written, which clear() drops before the page is rendered again.
 */
public class StyleContext implements VideoRegistry {

    /**
     * May be null, as in the no-argument constructor; getMediaInfo checks for that.
     */
    private final Chapter chapter;
    /**
     * Position in this list is the n of the page's "B-n" and "N-n" links, so it must not be
     * reordered while the page is shown.
     */
    private final AnnotationList annotations = new AnnotationList();
    private final List<Reference> references = new ArrayList<>();
    private final VideoList videos = new VideoList();
    /**
     * Raw lists; the get methods below cast footnotes and endnotes to TextNode and cross
     * references to ContentNode.
     */
    private final List footnotes = new ArrayList();
    private final List endnotes = new ArrayList();
    private final List crossRefs = new ArrayList();
    private final List glossary = new ArrayList();
    private final List<String> images = new ArrayList<>();
    /**
     * Created once per context and never reset by clear().
     */
    private final RenderSettings hints = new RenderSettings();
    private String cachedHtml;

    public StyleContext(Chapter chapter) {
        this.chapter = chapter;
    }

    /** The context of a text that is no page of its own, e.g. a note shown in a popup. */
    public StyleContext() {
        this(null);
    }

    public MediaInfo getMediaInfo() {
        // Null for a context built without a chapter.
        return chapter != null ? chapter.getParseContext() : null;
    }

    /**
     * Numbers given out before the clear no longer match these lists, so links from an earlier
     * render must not be read after it. The hints are left as they are.
     */
    public void clear() {
        annotations.clear();
        references.clear();
        videos.clear();
        footnotes.clear();
        endnotes.clear();
        crossRefs.clear();
        glossary.clear();
        images.clear();
        cachedHtml = null;
    }

    /** Keeps a footnote (TextNode, "\f") of the page and gives its number ("F-n" links). */
    public int registerFootnote(TextNode footnote) {
        // Each call appends, so the same footnote registered twice gets two numbers, unlike
        // annotations and videos, which are looked up first.
        footnotes.add(footnote);
        return footnotes.size() - 1;
    }

    /** Keeps an endnote (TextNode, "\fe") of the page and gives its number ("E-n" links). */
    public int registerEndnote(TextNode endnote) {
        endnotes.add(endnote);
        return endnotes.size() - 1;
    }

    /** Keeps the text of a cross reference ("\x") of the page and gives its number ("X-n" links). */
    public int registerNote(String text, Publication publication) {
        crossRefs.add(new ContentNode(publication, text));
        return crossRefs.size() - 1;
    }

    /** Keeps the number of a glossary entry the page links to. */
    public int registerGlossaryEntry(int entry) {
        // Stored boxed; the returned number is its position, not the entry number.
        glossary.add(Integer.valueOf(entry));
        return glossary.size() - 1;
    }

    /** Keeps an image of the page and gives its number ("I-n" links to zoom it). */
    public int registerImage(String path) {
        images.add(path);
        return images.size() - 1;
    }

    public List getFootnotes() {
        return footnotes;
    }

    public boolean hasFootnotes() {
        return !footnotes.isEmpty();
    }

    public List getEndnotes() {
        return endnotes;
    }

    public boolean hasEndnotes() {
        return !endnotes.isEmpty();
    }

    public List getCrossRefs() {
        return crossRefs;
    }

    public boolean hasCrossRefs() {
        return !crossRefs.isEmpty();
    }

    public List getGlossary() {
        return glossary;
    }

    public boolean hasGlossary() {
        return !glossary.isEmpty();
    }

    public List<String> getImages() {
        return images;
    }

    /** The footnote the page numbers index (its "F-n" link); the main activity's popups read these. */
    public TextNode getFootnote(int index) {
        // An index the page did not give throws IndexOutOfBoundsException, unlike getReference,
        // which returns null.
        return (TextNode) footnotes.get(index);
    }

    /** The note (endnote) the page numbers index. */
    public TextNode getNote(int index) {
        return (TextNode) endnotes.get(index);
    }

    public ContentNode getCrossReference(int index) {
        return (ContentNode) crossRefs.get(index);
    }

    public String getImagePath(int index) {
        return images.get(index);
    }

    /** The annotations of the page by verse, as it is written. */
    public RenderSettings getHints() {
        return hints;
    }

    /** The page as last written (app output only), kept until the page is written again. */
    public String getCachedHtml() {
        return cachedHtml;
    }

    public void setCachedHtml(String html) {
        this.cachedHtml = html;
    }

    /** The annotations linked from the page ("B-n" bookmarks, "N-n" notes): n is the position here. */
    public AnnotationList getAnnotations() {
        return annotations;
    }

    /** The position of the annotation in the page's list; one not there yet is added at the end. */
    public int indexOfAnnotation(Annotation annotation) {
        // An annotation the list already finds keeps its earlier number, so one annotation linked
        // twice on a page shares one "N-n" or "B-n".
        int index = annotations.indexOf(annotation);
        if (index < 0) {
            annotations.add(annotation);
            index = annotations.size() - 1;
        }
        return index;
    }

    public int indexOf(Annotation annotation) {
        return indexOfAnnotation(annotation);
    }

    /** Keeps a reference the page links to and gives its number ("R-n" links). */
    public int addReference(Reference reference) {
        references.add(reference);
        return references.size() - 1;
    }

    /** The reference of an "R-n" link of the page; null for a number the page did not give. */
    public Reference getReference(int index) {
        // Guards the range so a stale or made-up link number gives null rather than an exception.
        return index >= 0 && index < references.size() ? references.get(index) : null;
    }

    @Override
    public int register(VideoItem video) {
        // Looked up before adding, as for annotations, so repeated videos share one index.
        int index = videos.indexOf(video);
        if (index < 0) {
            videos.add(video);
            index = videos.size() - 1;
        }
        return index;
    }

    @Override
    public VideoList getVideos() {
        return videos;
    }
}
