package app.cache;

import java.util.HashMap;

/**
 * Text kept from earlier loads (e.g. chapters fetched from an online Bible), by key.
 */
public class ContentCache extends HashMap<String, String> {

    public boolean hasContent() {
        return !isEmpty();
    }
}
