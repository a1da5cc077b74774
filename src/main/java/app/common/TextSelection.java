package app.common;

public class TextSelection {
}
