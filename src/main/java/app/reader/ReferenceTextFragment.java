package app.reader;

import android.os.Bundle;

import java.util.List;

import app.util.StringUtils;

/**
 * This fragment establishes a form for entering a text as reference and potentially searching it.
 */
public class ReferenceTextFragment extends SearchFragment {
	/** The reference text. */
	private String referenceText;
	/**
	 * Creates a new instance of the reference text fragment.
	 * @param oldReference The old reference.
	 * @param text The reference text.
	 * @return The new fragment.
	 */
	public static ReferenceTextFragment newInstance(final String oldReference, final String text) {
		final ReferenceTextFragment fragment = new ReferenceTextFragment();
		final Bundle bundle = new Bundle();
		// The old reference goes under "text" and the reference text under "ref-text".
		// getInitialText joins them with a newline.
		bundle.putString("text", oldReference);
		bundle.putString("ref-text", text);
		fragment.setArguments(bundle);
		return fragment;
	}
	@Override
	protected String getInitialText() {
		// "John 3:16" and "For God so loved" give "John 3:16\nFor God so loved". Without arguments
		// the text is empty.
		String query = "";
		final Bundle args = getArguments();
		if (args != null) {
			final String oldReference = args.getString("text");
			if (oldReference != null) {
				query = oldReference.trim();
			}
			final String text = args.getString("ref-text");
			if (StringUtils.isNotEmpty(text)) {
				query += "\n" + text.trim();
			}
		}
		return query;
	}

	/** Returns the reference text. */
	public String getReferenceText() {
		return referenceText;
	}
	/**
	 * Separates the last text passage as search text from the old reference.
	 * @return The historic reference without the search text.
	 */
	public String extractReference() {
		// Splits off the last line as the reference text only when there is more than one line and
		// that line contains the first four characters of "ref-text". "John 3:16\nFor God" returns
		// "John 3:16" and sets referenceText to "For God". Otherwise the whole query is returned
		// and referenceText is empty.
		final String query = getQueryText();
		final Bundle args = getArguments();
		String text = null;
		if (args != null) {
			text = args.getString("ref-text");
		}
		String oldReference = query;
		referenceText = "";
		if (StringUtils.isNotEmpty(text)) {
			final List<String> parts = StringUtils.splitLines(query);
			if (parts.size() > 1) {
				final String last = parts.get(parts.size() - 1);
				if (last.contains(text.substring(0, Math.min(4, text.length())))) {
					oldReference = StringUtils.left(query, (query.length() - last.length())).trim();
					referenceText = last;
				}
			}
		}
		return oldReference;
	}
	@Override
	public int getFragmentId() {
		return 77;
	}
}
