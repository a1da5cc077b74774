/*
 * Holds one reassignable static int, XML_A, set to a fixed literal.
 */
package app.main;

public abstract class XmlIds {
    public static int XML_A = 2132018464;
}
