package app.reader;

import app.main.IdRes;
import app.main.LayoutIds;
import app.ui.FontManager;
import app.ui.rightPanel.InputListener;
import app.util.BitmapUtil;
import app.util.StringUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Base search screen. The input is either the embedded EditText or a field created by the custom
 * keyboard.
 */
public abstract class SearchFragment extends BaseEditorFragment {
    private View root;
    private EditText input;
    private EditText fallbackInput;
    private Typeface inputFont;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(LayoutIds.fragment_search, container, false);
        initRootView(root);

        setupInput(root);

        return root;
    }

    private void setupInput(View root) {
        inputFont = FontManager.INSTANCE.loadTypefaceFromStyle(getAppContext(), getLibrary(), "ui.search.entry-text");

        EditText embeddedInput = (EditText)root.findViewById(IdRes.embedded_text_search);
        LinearLayout parent = (LinearLayout) root.findViewById(IdRes.search_text_entry);
        boolean external = usesCustomKeyboard();

        // With a custom keyboard, the embedded field is hidden and the created field is inserted
        // first in the parent, with 8/16/8dp margins.
        if (external) {
            embeddedInput.setVisibility(View.GONE);
            this.input = fallbackInput = getCustomKeyboard().createEditText(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(dpToPx(8), dpToPx(16), dpToPx(8), 0);
            input.setLayoutParams(params);
            parent.addView(input, 0);
            // Consumes every touch and hides the soft keyboard, so the system keyboard stays
            // closed. Text arrives through the custom keyboard's input listener instead.
            input.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(input);
                    return true;
                }
            });
            InputListener listener = getInputListener();
            getCustomKeyboard().setInputListener(listener);

        } else {
            // Drops a field created earlier by the custom keyboard before the embedded one is used
            // again.
            if (fallbackInput != null) {
                parent.removeView(fallbackInput);
                fallbackInput = null;
            }
            this.input = embeddedInput;
            input.setVisibility(View.VISIBLE);
        }

        String hint = "";
        if (isRtl()) {
            hint += " ";
            hint += "";
            this.input.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }

        this.input.setHint(hint);

        final String initialText = getInitialText();
        // A null or empty initial text leaves the field as it is.
        if (StringUtils.isNotEmpty(initialText)) {
            input.setText("");
            input.append(initialText);
            input.setSelectAllOnFocus(false);
        }

        if (getConfig().hasFeature("search-input-buttons")) {
            addButtonBar((LinearLayout) root.findViewById(IdRes.top_floater));
        }

        // Runs last because applyTheme uses both input and root, and root is assigned before
        // setupInput is called.
        applyTheme();
    }

    protected String getInitialText() {
        final String initialText = getArguments().getString("text");
        return initialText;
    }

    protected String getQueryText() {
        // Surrounding whitespace is trimmed from the query.
        return input.getText().toString().trim();
    }

    public void hideKeyboard() {
        hideSoftKeyboard(input);
    }

    @Override
    public void applyTheme() {
        if (input!=null) {
            FontManager.INSTANCE.applyTypefaceByName(library, input, "ui.search.entry-text", inputFont);
        }
        int bgColor = Color.WHITE;
        String bgColorText = getConfig().getBackgroundColor();
        // White is kept when the configured background color cannot be parsed.
        bgColor = BitmapUtil.parseColor(bgColorText, bgColor);

        root.setBackgroundColor(bgColor);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus is requested on every resume. The system keyboard is hidden when the custom
        // keyboard is in use; otherwise it is shown in a runnable posted 100 ms later.
        input.setFocusableInTouchMode(true);
        input.requestFocus();

        if (usesCustomKeyboard()) {

            hideSoftKeyboard(input);

        } else {
            input.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSoftKeyboard(input);
                }
            }, 100);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The keyboard is always hidden when the screen stops.
        hideKeyboard();
    }

    @Override
    protected boolean isRtl() {
        return library.getBible().isRightToLeft();
    }

    @Override
    protected void onTextChanged(String text) {
        insertText(text, input);
    }
}
