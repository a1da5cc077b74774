/*
 * Parses the attribute text of a character marker once, in the constructor, into an ordered map
 * that has, isEmpty and get then only read.
 */
package app.markup;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The attributes after the bar of a USFM character marker, e.g. the part after "|" in
 * "\w grace|lemma="grace" strong="G5485"\w*". Pairs are written key="value"; a text without
 * any pair is the value of the marker's default attribute, e.g. "\rb 神|かみ\rb*" gives
 * gloss="かみ" when "gloss" is the default.
 */
public class TagAttributes {

    /**
     * Matches one key="value" pair: a key of word characters or hyphens, optional spaces round
     * "=", and a double-quoted value with no quote inside, which may be empty.
     */
    private static final Pattern PAIR = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

    private final Map<String, String> values = new LinkedHashMap<>();

    public TagAttributes(String text, String defaultKey) {
        if (text == null) {
            return;
        }
        Matcher matcher = PAIR.matcher(text);
        boolean found = false;
        // Every pair is kept in the order it appears. A repeated key keeps its first position but
        // takes the later value, and text between pairs is skipped.
        while (matcher.find()) {
            values.put(matcher.group(1), matcher.group(2));
            found = true;
        }
        // Only text with no pair at all becomes the default attribute, trimmed. Null text, a null
        // default key or blank text leave the map empty, so get returns null.
        if (!found && defaultKey != null && text.trim().length() > 0) {
            values.put(defaultKey, text.trim());
        }
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** The value of the attribute, null if it is not given. */
    public String get(String key) {
        return values.get(key);
    }
}
