package app.popup;

public class FootnotePopup {
    public enum Kind {
    }
}
