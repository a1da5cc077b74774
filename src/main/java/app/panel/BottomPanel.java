package app.panel;

public interface BottomPanel {
}
