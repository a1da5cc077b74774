/*
 * Holds one named metadata value together with an optional language and an included flag. The name
 * is fixed. The content is read through getContent or getText, which return the same field, and is
 * changed through setText. The constructor sets no language, so a new item's language is null and
 * hasLanguage is false. The included flag starts true and has no setter.
 */
package app.model2;

import app.util.StringUtils;

/**
 * One metadata entry (name and content, e.g. "copyright-text"), optionally for one language.
 */
public class MetadataItem {
    private final String name;
    private String content;
    private String language;
    private boolean included = true;

    public MetadataItem(String name, String content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return this.name;
    }

    public String getContent() {
        return this.content;
    }

    public String getText() {
        return this.content;
    }

    public void setText(String content) {
        this.content = content;
    }

    public String getLanguage() {
        return this.language;
    }

    public boolean hasLanguage() {
        return StringUtils.isNotEmpty(this.language);
    }

    public boolean isIncluded() {
        return this.included;
    }
}
