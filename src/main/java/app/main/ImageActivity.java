/*
 * Image viewer that lays its content into the activity's root content view.
 */
package app.main;

import app.ui.ImageViewerActivity;

/**
 * The image viewer the manifest names (BaseActivity.showImage).
 */
public class ImageActivity extends ImageViewerActivity {
    @Override
    public int getContentContainerId() {
        return android.R.id.content;
    }
}
