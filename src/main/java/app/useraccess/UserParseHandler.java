package app.useraccess;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.StringUtils;

import org.xml.sax.Attributes;

import xml.BaseXmlHandler;

//
//  Parse user XML
//

public class UserParseHandler extends BaseXmlHandler {

	// user list
	private UserList users;

	// current block being created
	private UserRecord currentUser;


	// handle opening element tag
	@Override
	protected void startElement(String tagName, Attributes attrs) {

		// Every user element appends a new record straight away, before any attributes are
		// checked.
		if (tagName.equals("user")) {
			// users
			currentUser = users.addUser();

			// read attributes
			final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

			final String dateStr = attrs.getValue("date");
			if (StringUtils.isNotEmpty(dateStr)) {
				try {
					// A date that is missing or does not parse leaves the user with no
					// registration date. Such users are later dropped in endDocument unless they
					// have a disabled date.
					final Date date = format.parse(dateStr);
					if (date != null) {
						currentUser.setRegistrationDate(date);
					}
				}
				catch (ParseException ignore) { }
			}



		} else if (tagName.equals("detail")) {
			// user item

			// get attributes
			final String code = attrs.getValue("code");
			final String value = attrs.getValue("value");

			// if user item ready for value
			if (code != null  &&  value != null) {
				// A detail element outside any user element is ignored.
				if (currentUser != null) {
					currentUser.addDetail(code, value);
				}
			}
		}
	}


	// handle closing element tag
	@Override
	protected void endElement(String tagName, String namespace) {

		if (tagName.equals("user")) {
			// Cleared on close, so a detail that appears after the user element ends cannot attach
			// to the wrong user.
			currentUser = null;
		}
	}


	// end of document
	@Override
	public void endDocument() {
		super.endDocument();

		// remove any users that have neither registration date nor disabled date
		final UserList remove = new UserList();

		for (Object obj : users) {
			final UserRecord user = (UserRecord)obj;
			if (!user.hasRegistrationDate()  &&  !user.hasDisabledDate()) {
				remove.add(user);
			}
		}
		users.removeAll(remove);
	}



	// ---- setup and accessors ----

	public void setUsers(UserList users) {
		this.users = users;
	}
}
