/*
 * Turns notes, cross references, glossary entries and references into HTML strings, wrapping each
 * in html and body tags unless popup mode is set. Every reference link is registered with the
 * StyleContext passed in, and the index it returns becomes the "R-n" href. The caller must
 * therefore resolve a tapped link against that same content. The settings and resources pages are
 * always complete documents, whatever the mode.
 */
package app.html;

import app.booklist.ChapterHtmlRenderer;
import app.booklist.VerseRequest;
import app.history.HistoryLink;
import app.model.GlossaryEntry;
import app.plans.PlansPageBuilder;
import app.publication.Bible;
import app.publication.ContentNode;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.publication.StyleContext;
import app.publication.TextNode;
import app.text.HtmlEscape;

/**
 * The pages of the popups over the viewer: a note, a cross reference, a glossary word, a passage.
 * A passage the popup links to is kept in the popup's content ("R-n" opens reference n).
 */
public class HtmlBuilder {
    private final ScriptureReader library;
    /**
     * Off by default. It applies only to pages that go through page(), and stays set for every
     * later build until it is changed.
     */
    private boolean popupMode = false;

    public HtmlBuilder(ScriptureReader library) {
        this.library = library;
    }

    /** The builder of the plans screen's pages. */
    public PlansPageBuilder getPlansBuilder() {
        // Makes a new builder on each call, sharing this builder's library.
        return new PlansPageBuilder(library);
    }

    /** Pages built in popup mode are parts of a page (no html and body elements). */
    public void setPopupMode(boolean popupMode) {
        this.popupMode = popupMode;
    }

    private String page(String body) {
        return popupMode ? body : "<html><body>" + body + "</body></html>";
    }

    /**
     * The page of a list setting's choices: one link "L-n" per entry (n its index, its label the
     * interface text of the entry), the entry of the setting's value marked "selected".
     */
    public String getSettingListHtml(app.settings.SettingItem setting) {
        StringBuilder sb = new StringBuilder("<html><body class=\"settings-list\"><div class=\"settings-list\">");
        String[] entries = setting.getEntries();
        String[] values = setting.getValues();
        // A null entries array gives an empty list. A values array shorter than entries leaves the
        // extra entries unselected rather than failing.
        for (int i = 0; entries != null && i < entries.length; i++) {
            boolean selected = values != null && i < values.length && values[i].equals(setting.getValue());
            sb.append("<a href=\"L-").append(i).append("\"><div class=\"settings-list-item")
                    .append(selected ? " selected" : "").append("\">")
                    .append(HtmlEscape.escape(app.util.LocalizedStrings.INSTANCE.get(entries[i]))).append("</div></a>");
        }
        return sb.append("</div></body></html>").toString();
    }

    /**
     * The resources page of a collection (WebCheckboxFragment): a checkbox per resource collection
     * it offers, link "R-n" toggles checkbox n, the page's changeCheckbox(n, checked) sets it.
     */
    public String getResourceListHtml(Bible collection) {
        StringBuilder sb = new StringBuilder("<html><body class=\"resources\">");
        java.util.List<web.CheckboxState> checkboxes = collection.getCheckboxes();
        // Checkboxes and resource configs are paired by index, so both lists must have the same
        // length and order.
        for (int i = 0; i < checkboxes.size(); i++) {
            String id = collection.getResourceConfigs().get(i).getId();
            String text = id;
            // An id with no matching collection is shown as the id itself. If several collections
            // share the id, the last one's text wins, because the loop does not stop.
            for (app.resources.ResourceEntry entry : library.getResourceCollections()) {
                if (entry.getId().equals(id)) {
                    text = entry.getText();
                }
            }
            sb.append("<a href=\"R-").append(i).append("\"><div><input type=\"checkbox\" id=\"c").append(i).append("\"")
                    .append(checkboxes.get(i).isChecked() ? " checked" : "").append("/> ")
                    .append(HtmlEscape.escape(text)).append("</div></a>");
        }
        // The script uses the "c" + n ids written above, so the page can set a checkbox's state
        // from outside without being reloaded.
        sb.append("<script>function changeCheckbox(i, checked) { document.getElementById('c' + i).checked = checked; }</script>");
        return sb.append("</body></html>").toString();
    }

    private String referenceLink(Reference reference, StyleContext content) {
        // The index comes back from the content, so the href and the content's reference list stay
        // in step.
        int index = content.addReference(reference);
        return "<a href=\"R-" + index + "\">" + HtmlEscape.escape(reference.format()) + "</a>";
    }

    /** The note's reference and text, its markers rendered as the chapter renders them. */
    public String buildNote(Bible collection, TextNode note, StyleContext content) {
        // A new renderer in app output format writes the note with an empty VerseRequest, and the
        // popup's content is passed on to it.
        String text = new ChapterHtmlRenderer(library, OutputFormat.APP).renderFootnoteLink(collection, note, content, new VerseRequest());
        return page("<div class=\"popup-note\">" + text + "</div>");
    }

    public String buildCrossReference(Bible collection, ContentNode crossReference, StyleContext content) {
        StringBuilder sb = new StringBuilder("<div class=\"popup-xref\">");
        // The references are the text after the note's xt marker ("\\xo 1:3 \\xt Jn 1:1").
        String text = crossReference.getText();
        // For example, "\\xo 1:3 \\xt Jn 1:1; Mt 5:3" yields the parts "Jn 1:1" and "Mt 5:3". The
        // marker and its space are four characters, hence start + 4. With no marker, the whole
        // text is split.
        int start = text.indexOf("\\xt ");
        for (String part : text.substring(start >= 0 ? start + 4 : 0).split(";")) {
            Reference reference = new Reference(part.trim());
            // A book name of the text ("Jn") stands for the book of the collection that goes by it.
            String bookId = reference.hasBook() ? collection.lookupBookName(reference.getBookId()) : null;
            // A name the collection does not know leaves an empty book id, and the part becomes a
            // link only if the reference still has a book after this.
            reference.setBookId(bookId != null ? bookId : "");
            // The link shows the part as the note wrote it, not the reference's formatted form.
            sb.append("<div>").append(reference.hasBook() ? "<a href=\"R-" + content.addReference(reference) + "\">"
                    + HtmlEscape.escape(part.trim()) + "</a>" : HtmlEscape.escape(part.trim())).append("</div>");
        }
        return page(sb.append("</div>").toString());
    }

    public String buildGlossaryEntry(Bible collection, GlossaryEntry entry, StyleContext content) {
        // The term is bold and the definition follows after a space, both escaped.
        return page("<div class=\"popup-glossary\"><b>" + HtmlEscape.escape(entry.getTerm()) + "</b> "
                + HtmlEscape.escape(entry.getDefinition()) + "</div>");
    }

    public String buildHistoryLink(HistoryLink link, StyleContext content) {
        return page("<div class=\"popup-history\">" + referenceLink(link.getReference(), content) + "</div>");
    }

    public String buildReferencePopup(Bible collection, Reference reference, StyleContext content) {
        return page("<div class=\"popup-reference\">" + referenceLink(reference, content) + "</div>");
    }
}
