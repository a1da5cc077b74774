package app.search;

public class TextRange {
}
