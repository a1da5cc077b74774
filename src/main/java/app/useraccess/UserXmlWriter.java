/*
 * Writes the users registered on one calendar day as XML that UserParseHandler can read back, and
 * names the file after that day.
 */
package app.useraccess;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.html.BaseWriter;

import app.util.DateUtils;

//
//  Write user XML
//

public class UserXmlWriter extends BaseWriter {

	// get file name (from date)
	public static String fileNameFor(Date date) {

		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Locale.US keeps the month and day digits in ASCII whatever the default locale.
		return "u-" + dateFormat.format(date) + ".xml";
	}


	// escape text for use in an XML attribute value
	private static String escapeXml(String text) {
		if (text == null) { return null; }
		// The ampersand is replaced first so the entities added after it are not escaped twice.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}


	// write users XML for the date
	public String writeUsersXml(UserList list, Date date) {

		reset();

			appendLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			appendLine("<users>");

				// loop users
				for (Object obj : list) {
					UserRecord user = (UserRecord)obj;

					// if match
					if (DateUtils.isSameDay(user.getRegistrationDate(), date)) {

						// user
						final DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
						final boolean hasRegistrationDate = user.hasRegistrationDate();

						// The date attribute uses the pattern UserParseHandler parses; a user
						// written without it is dropped on reading unless it has a disabled date.
						appendIndented(1, "<user"
							+ (hasRegistrationDate ? " date=\"" + dateFormat2.format(user.getRegistrationDate()) + "\"" : "")
							+ ">");

							final ArrayList details = user.getDetails();
							for (Object obj2 : details) {
								final UserDetail item = (UserDetail)obj2;
								// Only the value is escaped; the code is written as stored.
								appendIndented(2, "<detail code=\"" + item.getCode() + "\" value=\"" + escapeXml(item.getValue()) + "\"/>");
							}
						appendLine("</user>");
					}
				}

			appendLine("</users>");

		return getText();
	}



	}
