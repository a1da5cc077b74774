package app.model;

/**
 * What the application's presenter is to the screens (see AppHost.getPresenter).
 */
public interface PresenterContract {
}
