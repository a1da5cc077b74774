package app.contents;

public enum LinkTargetType {
    ABOUT, CHAT, DOCUMENT, FEED, IMAGE, LAYOUT, SETTINGS, PLANS, RADIO, WEBSITE
}
