package app.contents;

public enum ContentsStartMode {
    GO_TO_PREVIOUS_REFERENCE
}
