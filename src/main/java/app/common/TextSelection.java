package app.common;

/**
 * The text the reader selected in the viewer, handed on to the text-on-image screen.
 */
public class TextSelection {
}
