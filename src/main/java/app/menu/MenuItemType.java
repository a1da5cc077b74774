/*
 * The fixed set of things a drawer item can open, held as MenuItemDef's type.
 */
package app.menu;

/**
 * What a drawer item of the app definition opens.
 */
public enum MenuItemType {
    ABOUT, BOOK, CHAT, CONTENTS, DOCUMENT, FEED, IMAGE, PLANS, SEARCH, SETTINGS
}
