package app.ui;

public class SelectorView {
}
