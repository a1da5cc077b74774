/*
 * Callbacks from a page to its host for taps that leave the page. The note, reference and picture
 * callbacks pass the StyleContext whose list the index refers to, so the host must resolve the
 * index in that content.
 */
package app.listeners;

import app.annotation.Annotation;
import app.plans.PlanProgress;
import app.publication.Bible;
import app.publication.Reference;
import app.publication.StyleContext;
import media.VideoItem;

/**
 * The host of the reader's pages: links tapped in a page that leave the page (notes, references,
 * glossary, pictures, videos, plans) are handed to it. The index of a note, reference or picture
 * is its position in the page content (StyleContext) it was written into.
 */
public interface LinkListener {
    void onFootnoteClicked(Bible book, int index, StyleContext content);

    void onEndnoteClicked(Bible book, int index, StyleContext content);

    void onCrossReferenceClicked(Bible book, int index, StyleContext content);

    /**
     * Unlike the note callbacks, this one gets no content, so the glossary index is resolved
     * without a page's list.
     */
    void onGlossaryClicked(Bible book, int index);

    void onIllustrationClicked(int index, StyleContext content);

    /**
     * Receives the annotation object itself rather than an index.
     */
    void onNoteClicked(Annotation annotation);

    void showContents();

    /** Opens the reference in that collection; source tells where the jump came from (0 a link, 2 a plan). */
    void goToReference(Bible book, Reference reference, int source);

    /** Opens the reference at that position of the page's reference list ("r-" links). */
    void goToReferenceAt(int index, int source);

    void onReferenceSelected(Bible book, Reference reference, int source);

    void goBack();

    void downloadVideo(VideoItem video);

    void showPlan(PlanProgress progress);
}
