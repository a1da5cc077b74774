/*
 * Builds one script string from the collection's checkbox list, so the page can apply every box in
 * a single run.
 */
package web;

import java.util.List;

import app.publication.Bible;

/**
 * Brings a collection's web page in step with the checkbox states the app keeps: the page's
 * changeCheckbox(index, checked) sets each box.
 */
public class WebBridge {

    /** The script that sets every checkbox of the page; empty when the collection has none. */
    public String buildChannelScript(Bible bible) {
        StringBuilder script = new StringBuilder();
        List<CheckboxState> checkboxes = bible.getCheckboxes();
        for (int i = 0; i < checkboxes.size(); i++) {
            // Two boxes, checked then not, give "changeCheckbox(0, true);changeCheckbox(1,
            // false);"; the index is the position in the list.
            script.append("changeCheckbox(").append(i).append(", ").append(checkboxes.get(i).isChecked()).append(");");
        }
        return script.toString();
    }
}
