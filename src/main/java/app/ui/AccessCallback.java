package app.ui;

public interface AccessCallback {
}
