package app.ui;

public interface NavigationHost {
}
