package app.contents;

public enum ContentsNavigation {
    UP_NAVIGATION
}
