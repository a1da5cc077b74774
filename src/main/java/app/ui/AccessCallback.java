/*
 * Callback that receives a yes or no answer on content access.
 */
package app.ui;

/**
 * Told whether the user may see the content (BaseActivity.checkAccess).
 */
public interface AccessCallback {
    void onResult(boolean granted);
}
