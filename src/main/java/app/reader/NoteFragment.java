/*
 * Shows one full-size EditText seeded from the "text" argument. Its owner reads the edited note
 * back through getText.
 */
package app.reader;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * The note editor (screens 63 add a note, 64 edit a note): the text of the note. The toolbar's
 * Done keeps it and Delete removes it (app.main.AnnotationController).
 */
public class NoteFragment extends Fragment {

    private EditText editor;

    /**
     * Keeps the starting text in the arguments so it survives the fragment being made again.
     */
    public static NoteFragment newInstance(String text) {
        NoteFragment fragment = new NoteFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        editor = new EditText(getActivity());
        editor.setId(android.R.id.edit); // the text written is kept over a rotation
        editor.setGravity(Gravity.TOP | Gravity.START);
        // On re-creation this sets the argument text first, then the framework's restored view
        // state, found by the id above, replaces it with what was typed.
        editor.setText(getArguments().getString("text"));
        return editor;
    }

    public String getText() {
        // Returns an empty string when called before onCreateView has made the editor.
        return editor != null ? editor.getText().toString() : "";
    }
}
