package app.model2;

import java.util.ArrayList;

/**
 * The images of the app.
 */
public class ImageSet extends ArrayList {
}
