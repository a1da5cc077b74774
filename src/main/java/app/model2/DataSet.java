package app.model2;

import java.util.ArrayList;

/**
 * The data items of the app.
 */
public class DataSet extends ArrayList {
}
