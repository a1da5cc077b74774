package app.menu;

public enum MenuItemType {
    ABOUT, BOOK, CHAT, CONTENTS, DOCUMENT, FEED, IMAGE, PLANS, SEARCH, SETTINGS
}
