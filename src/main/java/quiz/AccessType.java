/*
 * Maps each quiz access type to the string stored in settings, and turns such a string back into
 * its constant through a lookup table filled once when the enum loads.
 */
package quiz;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Quiz access types
 */
public enum AccessType {
	DEFAULT("default"),
	AFTER("after"),
	CODE("code");

	private static final Map lookup = new HashMap();

	static {
		for (AccessType type : EnumSet.allOf(AccessType.class))
			lookup.put(type.getValue(), type);
	}

	private final String value;

	private AccessType(String value) {
		this.value = value;
	}

	/**
	 * Returns null both for a null value and for any string no constant carries; the match is
	 * exact, so case matters.
	 */
	public static AccessType fromValue(String value) {
		if (value != null) {
			return (AccessType) (lookup.get(value));
		} else {
			return null;
		}
	}

	public String getValue() {
		return value;
	}
}
