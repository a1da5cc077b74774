/*
 * Names how much of a chapter a reference covers, and each constant carries the string used for
 * it. fromValue maps such a string back to its constant through a map filled once when the enum
 * loads. It returns null for a null or unknown string.
 */
package app.assistant;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public enum ReferenceScope {
  CHAPTER("chapter"),

  VERSE("verse"),

  VERSES("verses");

  private static final Map valueMap;

  private final String value;

  public static ReferenceScope fromValue(String s) {
    ReferenceScope result = null;

    if (s != null) {
      result = (ReferenceScope) valueMap.get(s);
    }
    return result;
  }

  public String getValue() {
    return value;
  }

  // MISC - STATIC METHODS

  static {
    valueMap = new HashMap<>();
    final Iterator i = EnumSet.allOf(ReferenceScope.class).iterator();
    while (i.hasNext()) {
      final ReferenceScope r = (ReferenceScope) i.next();
      valueMap.put(r.getValue(), r);
    }
  }

  // MISC - CONSTRUCTORS

  private ReferenceScope(String value) {
    this.value = value;
  }
}
