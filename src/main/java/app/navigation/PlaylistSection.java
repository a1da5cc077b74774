package app.navigation;

/** The screens a navigation entry can open. */
public enum PlaylistSection {
    /**
     * Five constants, one for each kind of screen an entry can open.
     */
    DEFAULT,
    CONTENTS,
    PLANS,
    CHAT,
    ABOUT
}
