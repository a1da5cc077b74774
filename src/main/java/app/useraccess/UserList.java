/*
 * addUser appends a new, empty record and returns that same instance, so callers fill it in place
 * inside the list.
 */
package app.useraccess;

import java.util.ArrayList;

/**
 * The users registered on this device, read from and written to the daily users files.
 */
public class UserList extends ArrayList<UserRecord> {

	/**
	 * Adds an empty user at the end of the list and returns it to be filled.
	 */
	public UserRecord addUser() {
		UserRecord user = new UserRecord();
		add(user);
		return user;
	}
}
