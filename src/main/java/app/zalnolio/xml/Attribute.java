/*
 * An immutable name and value pair that Element builds for each attribute it matches, with the
 * value's quotes removed.
 */
package app.zalnolio.xml;

/**
 * One name="value" pair of an element's attribute text.
 */
public class Attribute {

  private final String name;
  private final String value;

  public Attribute(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return this.name;
  }

  public String getValue() {
    return this.value;
  }

}
