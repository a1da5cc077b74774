/*
 * Holds one reassignable static int, MIPMAP_A, set to a fixed literal.
 */
package app.main;

public abstract class MipmapIds {
    public static int MIPMAP_A = 2131689472;
}
