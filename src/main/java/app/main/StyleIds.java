/*
 * Holds one reassignable static int, STYLE_A, set to a fixed literal.
 */
package app.main;

public abstract class StyleIds {
    public static int STYLE_A = 2131951644;
}
