package app.reader;

import app.main.IdRes;
import app.main.LayoutIds;
import app.adapters.SearchResultsAdapter;
import app.model2.Catalog;
import app.ui.FontManager;
import app.model.SearchResult;
import app.ui.rightPanel.CustomKeyboard;
import app.ui.rightPanel.InputListener;
import app.util.BitmapUtil;
import app.util.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Base search screen. The input is either the embedded EditText or a field created by the custom
 * keyboard.
 * The search key asks the host (OnSearchListener) to search for the text; the host hands each
 * result found back (addResult), and a tapped result goes back to the host by its position.
 */
public class SearchFragment extends BaseEditorFragment {

    /** The host of the search screen. */
    public interface OnSearchListener {
        void onSearchRequested(String text);

        void onSearchResultSelected(int index);
    }

    private OnSearchListener searchListener;
    private SearchResultsAdapter resultsAdapter;
    private CheckBox wholeWordsBox;
    private CheckBox accentsBox;

    /** A search screen opened without a text starts with an empty field (no "text" argument). */
    public SearchFragment() {
        setArguments(new Bundle());
    }

    public static SearchFragment newInstance(String text) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        fragment.setArguments(args);
        return fragment;
    }

    /** A result the search found is in the library's results: the list shows it. */
    public void addResult(SearchResult result) {
        if (resultsAdapter != null) {
            resultsAdapter.notifyDataSetChanged();
        }
    }

    /** The search has ended: the field can take a new search. */
    public void onSearchStopped() {
        if (input != null) {
            input.setEnabled(true);
        }
    }

    /** The search was cancelled: its results are dropped. */
    public void cancel() {
        if (resultsAdapter != null) {
            resultsAdapter.notifyDataSetChanged();
        }
        onSearchStopped();
    }

    /** The custom keyboard of the app's language; only used when usesCustomKeyboard is true. */
    protected CustomKeyboard getCustomKeyboard() {
        return null;
    }

    /** True when the app types with a keyboard of its own; no Keyman keyboard comes with this app. */
    protected boolean usesCustomKeyboard() {
        return getLibrary().isKeymanEnabled();
    }

    /** Text typed on the custom keyboard goes into the field. */
    protected InputListener getInputListener() {
        return new InputListener() {
            @Override
            public void onTextInput(String text) {
                onTextChanged(text);
            }
        };
    }

    /**
     * The search options: whole words and accents, each a box when the app shows it
     * ("search-whole-words-show", "search-accents-show"), else its default ("-default").
     */
    private CheckBox addOption(LinearLayout parent, String name, String label) {
        Catalog features = getConfig().getFeatures();
        if (!features.getBoolean(name + "-show")) {
            return null;
        }
        CheckBox box = new CheckBox(getActivity());
        box.setText(getLocalizedString(label));
        box.setChecked(features.getBoolean(name + "-default"));
        parent.addView(box);
        return box;
    }

    public boolean isWholeWords() {
        return wholeWordsBox != null ? wholeWordsBox.isChecked() : getConfig().getFeatures().getBoolean("search-whole-words-default");
    }

    /** True when accents must match as typed (else they are removed before matching). */
    public boolean isMatchAccents() {
        return accentsBox != null ? accentsBox.isChecked() : getConfig().getFeatures().getBoolean("search-accents-default");
    }

    /** The list of results below the field (reference and context of each); tapping one opens it. */
    private void setupResults(LinearLayout parent) {
        wholeWordsBox = addOption(parent, "search-whole-words", "Search_Match_Whole_Words");
        accentsBox = addOption(parent, "search-accents", "Search_Match_Accents");
        ListView list = new ListView(getActivity());
        resultsAdapter = new SearchResultsAdapter(getActivity(), getLibrary(), getLibrary().getSearchResults());
        list.setAdapter(resultsAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
                if (searchListener != null) {
                    searchListener.onSearchResultSelected(position);
                }
            }
        });
        parent.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH && searchListener != null) {
                    hideKeyboard();
                    searchListener.onSearchRequested(getQueryText());
                    resultsAdapter.notifyDataSetChanged();
                    return true;
                }
                return false;
            }
        });
    }
    private View root;
    private EditText input;
    private EditText fallbackInput;
    private Typeface inputFont;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(LayoutIds.fragment_search, container, false);
        initRootView(root);

        setupInput(root);
        setupResults((LinearLayout) root);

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
        if (context instanceof OnSearchListener) {
            searchListener = (OnSearchListener) context;
        }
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
        return library.getCurrentBook().isRightToLeft();
    }

    @Override
    protected void onTextChanged(String text) {
        insertText(text, input);
    }
}
