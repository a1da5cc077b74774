package app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import app.builder.AppContext;

/**
 * Loads the pictures the app definition names from the illustrations folder of the assets.
 */
public class ImageLoader {
    private final Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public Drawable load(String fileName) throws IOException {
        InputStream stream = context.getAssets().open(FileUtil.join(AppContext.getIllustrationsFolder(), fileName));
        try {
            return Drawable.createFromStream(stream, fileName);
        } finally {
            stream.close();
        }
    }
}
