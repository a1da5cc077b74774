package app.style;

public class SelectorStyle {
}
