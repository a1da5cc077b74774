/*
 * Three callbacks that a page hands its tapped links to: an app link with its type, an outside
 * link, or a scripture reference with the collection it was tapped in.
 */
package app.links;

import app.publication.Bible;
import app.publication.Reference;

/**
 * Follows the links of a page: app links, web links and scripture references (source 0 for the
 * page, 1 for a popup, 2 for a plan).
 */
public interface LinkHandler {
    void onLinkRequested(String link, int type);

    void onExternalLinkClicked(String link);

    void onReferenceLinkClicked(Bible currentCollection, Reference reference, int source);
}
