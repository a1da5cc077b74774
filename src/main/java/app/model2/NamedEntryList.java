package app.model2;

import java.util.ArrayList;

import app.util.StringUtils;

public class NamedEntryList extends ArrayList {
    /**
     * Appends without checking for an existing id, so findItem returns the earlier duplicate.
     */
    public NamedItem addItem(String str) {
        NamedItem namedItem = new NamedItem();
        namedItem.setId(str);
        add(namedItem);
        return namedItem;
    }

    public NamedItem findItem(String str) {
        // Null, empty or blank input returns null. Otherwise the trimmed text is matched
        // case-insensitively against id, name and alias, and the first item in list order wins.
        if (StringUtils.isNotEmpty(str) && StringUtils.isNotEmpty((str = str.trim()))) {
            for (Object obj : this) {
                NamedItem namedItem = (NamedItem) obj;
                if (str.equalsIgnoreCase(namedItem.getId()) || str.equalsIgnoreCase(namedItem.getName()) || str.equalsIgnoreCase(namedItem.getAlias()))
                    return namedItem;
            }
        }
        return null;
    }
}
