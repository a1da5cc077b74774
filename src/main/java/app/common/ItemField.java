/*
 * Names the two values a drawer item holds. The constants carry no data.
 */
package app.common;

/**
 * The values of a drawer item of the app definition: what it opens and its title.
 */
public enum ItemField {
    DATA, TITLE
}
