package app.model2;

/**
 * The string table of the app settings.
 */
public class StringTable {
}
