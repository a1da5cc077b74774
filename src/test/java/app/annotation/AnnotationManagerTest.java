/*
 * Checks how AnnotationManager orders annotations by reference, by date modified and by color, and
 * how an AnnotationList filters by type and finds bookmarks by element id. setUp builds a library
 * in which collection C01 holds JHN then ROM and collection C02 holds JHN. The expected reference
 * order follows that layout rather than the alphabetical order of the ids. A helper builds each
 * annotation and derives its element id from the verse number.
 */
package app.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import app.publication.Bible;
import app.publication.Reference;
import app.publication.ScriptureReader;

public class AnnotationManagerTest {

    private AnnotationManager manager;

    @Before
    public void setUp() {
        // Collection order comes from the order of the addBook calls, and book order from the
        // order of the getOrCreateBook calls in each collection. The REFERENCE expectation below
        // depends on both.
        ScriptureReader reader = new ScriptureReader(null);
        Bible first = reader.addBook("C01");
        first.getOrCreateBook("JHN");
        first.getOrCreateBook("ROM");
        reader.addBook("C02").getOrCreateBook("JHN");
        manager = new AnnotationManager(reader);
    }

    private static Annotation annotation(AnnotationType type, String collection, String book, int chapter, int verse,
                                         int color, long time) {
        // The element id is "v" plus the verse, so verse 3 gives "v3", which the lookups later
        // search for.
        Annotation annotation = new Annotation(type, "v" + verse, new Date(time));
        annotation.setReference(new Reference(collection, book, chapter, Integer.toString(verse)));
        annotation.setColor(color);
        return annotation;
    }

    /**
     * Writes each annotation as collection, book and chapter:verse ending in ';', for example "C01
     * JHN 1:9;", so a single string comparison checks the whole order.
     */
    private static String order(AnnotationList list) {
        StringBuilder text = new StringBuilder();
        for (Annotation annotation : list) {
            Reference ref = annotation.getReference();
            text.append(ref.getCollectionId()).append(' ').append(ref.getBookId()).append(' ')
                    .append(ref.getChapter()).append(':').append(ref.getVerse()).append(';');
        }
        return text.toString();
    }

    @Test
    public void sortsByReferenceByDateAndByPen() {
        AnnotationList list = new AnnotationList();
        list.add(annotation(AnnotationType.HIGHLIGHT, "C02", "JHN", 1, 1, 0, 500));
        list.add(annotation(AnnotationType.HIGHLIGHT, "C01", "ROM", 1, 2, 0, 100));
        list.add(annotation(AnnotationType.HIGHLIGHT, "C01", "JHN", 2, 1, 2, 300));
        list.add(annotation(AnnotationType.HIGHLIGHT, "C01", "JHN", 1, 10, 1, 200));
        list.add(annotation(AnnotationType.HIGHLIGHT, "C01", "JHN", 1, 9, 2, 400));

        // Collections in library order, books in collection order, then chapter and verse (9 before 10).
        manager.sortAnnotations(list, AnnotationSortOrder.REFERENCE);
        assertEquals("C01 JHN 1:9;C01 JHN 1:10;C01 JHN 2:1;C01 ROM 1:2;C02 JHN 1:1;", order(list));

        // The times are 500, 400, 300, 200 and 100 for C02 JHN 1:1, C01 JHN 1:9, 2:1, 1:10 and ROM
        // 1:2, so the expected order is newest first.
        manager.sortAnnotations(list, AnnotationSortOrder.DATE_MODIFIED);
        assertEquals("C02 JHN 1:1;C01 JHN 1:9;C01 JHN 2:1;C01 JHN 1:10;C01 ROM 1:2;", order(list));

        // Colors ascend, and ties fall back to reference order. With color 0, C01 ROM 1:2 comes
        // before C02 JHN 1:1, although ROM is the older one. With color 2, JHN 1:9 comes before
        // 2:1.
        manager.sortAnnotations(list, AnnotationSortOrder.COLOR);
        assertEquals("C01 ROM 1:2;C02 JHN 1:1;C01 JHN 1:10;C01 JHN 1:9;C01 JHN 2:1;", order(list));
    }

    @Test
    public void keepsOneTypeAndFindsTheBookmarksOfAnElement() {
        AnnotationList list = new AnnotationList();
        list.add(annotation(AnnotationType.HIGHLIGHT, "C01", "JHN", 1, 3, 1, 100));
        list.add(annotation(AnnotationType.BOOKMARK, "C01", "JHN", 1, 3, 0, 200));
        list.add(annotation(AnnotationType.NOTE, "C01", "JHN", 1, 4, 0, 300));

        // Only the NOTE at 1:4 survives the filter, and the highlight and the bookmark at verse 3
        // are dropped.
        assertEquals("C01 JHN 1:4;", order(manager.filterAnnotations(list, AnnotationType.NOTE, AnnotationSortOrder.REFERENCE)));
        // The highlight and the bookmark both have element "v3", yet one match comes back and it
        // is the bookmark, so only bookmarks are searched. When a verse has none, the lookup gives
        // null rather than an empty list.
        assertEquals(1, list.findByElementId("v3").size());
        assertEquals(AnnotationType.BOOKMARK, list.findByElementId("v3").get(0).getType());
        // A verse with only a note has no bookmark, so the page offers to add one.
        assertNull(list.findByElementId("v4"));
    }
}
