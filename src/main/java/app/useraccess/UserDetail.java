/*
 * Immutable pair of a field code and the answer given for it; both are fixed at construction.
 */
package app.useraccess;

/**
 * One detail of a registered user: the code of the field it answers (e.g. "name") and its value.
 */
public class UserDetail {

	private final String code;
	private final String value;

	public UserDetail(String code, String value) {
		this.code = code;
		this.value = value;
	}

	public String getCode() {
		return code;
	}

	public String getValue() {
		return value;
	}
}
