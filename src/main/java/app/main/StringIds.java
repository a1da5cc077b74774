/*
 * Holds two reassignable static int fields with fixed literal values.
 */
package app.main;

public abstract class StringIds {
    public static int STRING_A = 2131886080;
    public static int STRING_B = 2131886081;
}
