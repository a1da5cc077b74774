/*
 * Lookup walks the list in order and returns the first detail whose code matches, so a later
 * detail with the same code is never returned.
 */
package app.useraccess;

import java.util.ArrayList;

/**
 * The details of a user in the order they were given.
 */
public class UserDetailList extends ArrayList<UserDetail> {

	/**
	 * The value given for the field code, or "" when the user has none.
	 */
	public String getValueFor(String code) {
		for (UserDetail detail : this) {
			if (detail.getCode().equals(code)) {
				return detail.getValue();
			}
		}
		return "";
	}
}
