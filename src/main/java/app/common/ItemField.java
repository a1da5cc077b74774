package app.common;

public enum ItemField {
    DATA
}
