/*
 * Parses an attribute string once, in the constructor, with a regular expression, keeping the
 * pairs in text order in a raw list that lookups scan from the start.
 */
package app.zalnolio.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An element read from the attribute text of its start tag, e.g. {@code style="w" lemma="x"}.
 * Attributes keep their order.
 */
public class Element implements Iterable {

  /**
   * A name is letters, digits, underscore, colon, hyphen or dot, and a value sits in double or
   * single quotes (group 3 or 4); text that does not match, such as an unquoted value, is skipped.
   */
  private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("([\\w:\\-.]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

  private final List attributes = new ArrayList();

  public Element(String attributeText) {
    Matcher matcher = ATTRIBUTE_PATTERN.matcher(attributeText != null ? attributeText : "");
    while (matcher.find()) {
      String value = matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
      attributes.add(new Attribute(matcher.group(1), value));
    }
  }

  /**
   * Returns null when the attribute is missing.
   */
  public String getAttribute(String name) {
    return getAttribute(name, null);
  }

  public String getAttribute(String name, String defaultValue) {
    for (Iterator i = attributes.iterator(); i.hasNext();) {
      Attribute attr = (Attribute)i.next();
      // The first match wins, so for a="1" a="2" the result is "1".
      if (attr.getName().equals(name)) {
        return attr.getValue();
      }
    }
    return defaultValue;
  }

  public boolean hasAttribute(String name) {
    return getAttribute(name) != null;
  }

  public boolean isAttributeTrue(String name) {
    return "true".equalsIgnoreCase(getAttribute(name));
  }

  @Override
  public Iterator iterator() {
    return attributes.iterator();
  }

}
