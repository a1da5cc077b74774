/*
 * Keeps the AppHost it was built with, fixed for the state's whole lifetime.
 */
package app.ui;

/**
 * The state of the app's UI that lives as long as the application (see AppHost.getUiState).
 */
public class UiState {
    private final AppHost host;

    public UiState(AppHost host) {
        this.host = host;
    }
}
