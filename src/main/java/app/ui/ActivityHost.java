package app.ui;

public interface ActivityHost {
}
