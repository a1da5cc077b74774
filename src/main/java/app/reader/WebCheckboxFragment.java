/*
 * Shows a web page listing the resources of a book and keeps its checkboxes in step with the
 * book's CheckboxState objects. The book is taken from the "id" argument, or the current book when
 * there is none. loadContent builds the page and a new bridge and then applies the channel script.
 * handleUrl answers "R-" messages by flipping the stored state and sending the new value back to
 * the page.
 */
package app.reader;

import app.publication.Bible;
import app.util.StringUtils;
import web.CheckboxState;
import web.WebBridge;

import android.os.Bundle;

public class WebCheckboxFragment extends ContentFragment {

    private WebBridge webBridge;

    private Bible getBook() {
        Bundle bundle = getArguments();
        Bible bible = bundle != null
                ? getBookSource().findBook(bundle.getString("id"))
                : null;
        // Also falls back when findBook returns null.
        return bible != null
                ? bible
                : getBookSource().getCurrentBook();
    }

    public static WebCheckboxFragment newInstance(String id) {
        final WebCheckboxFragment fragment = new WebCheckboxFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("id", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void applyChannelSetting() {
        if (isReady()) {
            String js = webBridge.buildChannelScript(getBook());
            // An empty script is not run.
            if (StringUtils.isNotEmpty(js)) {
                getWebView().runJavaScript(js);
            }
        }
    }

    @Override
    public int getMenuId() {
        return 91;
    }

    @Override
    protected void loadContent() {
        getWebView().resetContent();
        getWebView().loadHtml(new app.html.HtmlBuilder(getBookSource()).getResourceListHtml(getBook()));
        // The bridge has to exist before applyChannelSetting, which uses it.
        webBridge = getDocumentTools().createWebBridge();
        applyChannelSetting();
    }

    // Messages of the form "R-<index>" toggle the checkbox with that index.
    @Override
    protected void handleUrl(String message) {
        message = StringUtils.normalize(message);
        if (message.startsWith("R-")) {
            String flag = message.substring(2);
            int index = StringUtils.toInt(flag);

            CheckboxState checkboxState = getBook().getCheckboxes().get(index);
            // Example: "R-3" flips checkbox 3; if it was unchecked, the page receives
            // changeCheckbox(3, true).
            checkboxState.setChecked(!checkboxState.isChecked());
            getWebView().runJavaScript("changeCheckbox(" + index + ", " + checkboxState.isChecked() + ");");
        }
    }
}
