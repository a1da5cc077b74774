/*
 * Ten kinds of non-passage target that a contents link can lead to.
 */
package app.contents;

/**
 * What a contents link that is not a passage opens.
 */
public enum LinkTargetType {
    ABOUT, CHAT, DOCUMENT, FEED, IMAGE, LAYOUT, SETTINGS, PLANS, RADIO, WEBSITE
}
