/*
 * Holds one user's details, appended in call order, and the registration and disabled dates.
 * Either date may be null, and the has methods test for that.
 */
package app.useraccess;

import java.util.Date;

/**
 * A user registered on this device: the details given and the date of registration. A user that
 * has been disabled keeps the date it was disabled.
 */
public class UserRecord {

	private final UserDetailList details = new UserDetailList();
	private Date registrationDate;
	private Date disabledDate;

	public UserDetailList getDetails() {
		return details;
	}

	/**
	 * The code is not checked for repeats, so the same code can be stored twice; getValueFor then
	 * returns the first value stored.
	 */
	public void addDetail(String code, String value) {
		details.add(new UserDetail(code, value));
	}

	public Date getRegistrationDate() {
		return registrationDate;
	}

	public void setRegistrationDate(Date date) {
		this.registrationDate = date;
	}

	public boolean hasRegistrationDate() {
		return registrationDate != null;
	}

	public boolean hasDisabledDate() {
		return disabledDate != null;
	}
}
