package app.useraccess;

import app.builder.AppContext;
import app.builder.AppSession;
import app.model2.LocaleEntry;
import config.AppConfig;
import config.AccessMode;

import app.html.HtmlRenderer;
import app.html.OutputFormat;
import app.css.CssFormat;
import app.css.CssStyle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.StringUtils;

//
//  Build user access pages
//

public class AccessPageBuilder extends HtmlRenderer {

	// locale used for non-translated generated content (such as dates)
	private final Locale locale2 = Locale.getDefault();


	// constructor
	public AccessPageBuilder(AppContext context) {
		super(context, OutputFormat.APP);
	}


	// shared icon
	private String shareIconFileName() {
		return "ic_share_24_black.png"; }


	// is code entry required
	private boolean isCodeRequired(AppConfig config) {
		return (config.getAccessMode() == AccessMode.CODE_REQUIRED); }

	// can user self sign up -skip this step
	private boolean canSkipRegistration(AppConfig config) {
		return ((!isCodeRequired(config)) && (config.getSettings().getBoolean("register-allow-skip"))); }


	// replace place holders (in string) with user details
	private String replacePlaceholders(String text, UserRecord user) {

		// want to support:
		//    multiple replacements per string
		//    escaped text
		//    null handling (make sure result is not null)

		// match %field-id%
		final Matcher matcher = Pattern.compile("%(.+?)%").matcher(text);

		// append to buffer, then call appendTail to append the rest of the input
		final StringBuffer buffer = new StringBuffer(text.length());
		while (matcher.find()) {
			String fieldId = matcher.group(1);

			// appendReplacement escapes special characters if necessary
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(escapeHtml(user.getDetails().getValueFor(fieldId))));
		}

		// put on the rest of the matched input
		matcher.appendTail(buffer);
		return buffer.toString();
	}


	// stylesheet for shared content
	private void writeShareStyles() {
		final AppSession session = getContext().getSession();
		final AppConfig config = session.getAccessConfig();

		// The list is untyped, so every element is cast to CssStyle; anything else in it fails at
		// runtime with ClassCastException.
		final ArrayList styles = config.getStyles();
		final StringBuilder builder = new StringBuilder();
		for (Object o : styles) {
			CssStyle s = (CssStyle)o;
			// One builder is handed to every toCss call and is never cleared here, so whether
			// earlier styles repeat in later lines depends on toCss.
			writeLine( s.toCss(session.getDisplayInfo(), session.getThemeInfo(), CssFormat.SINGLE_LINE, builder) );
		}

		// custom styles
		writeLine("div.device-id-block { }");

		// The share icon floats right, so it sits beside the code or device id that follows it
		// inside the same wrapper div.
		writeLine(".share-icon-float-right { float: right; overflow:hidden; }");
	}


	// javascript to share device ID
	private void writeShareDeviceScript() {
		writeLine("function onShareDeviceId() {");
		// Navigating to a relative 'SHARE' address is how the page signals a share request to its
		// host. The access-code script uses the same address.
		writeLine("    window.location.href = 'SHARE';");
		writeLine("}");
	}


	// javascript to skip registration (if allowed)
	private void writeSkipScript(AppConfig config) {
		// The skip script is written only when the skip button exists; otherwise getElementById
		// would return null and addEventListener would throw.
		if (canSkipRegistration(config)) {
			writeLine("function onSkipRegistration() {");
			// Relative 'SKIP' address, read by the host as a request to skip registration.
			writeLine("    window.location.href = 'SKIP';");
			writeLine("}");
			// This runs inside the script block written after the form, so skip-button is already
			// in the document when it executes.
			writeLine("document.getElementById(\"skip-button\").addEventListener(\"click\", onSkipRegistration);");
		}
	}


	// javascript to share access code
	private void writeShareAccessScript() {
		writeLine("function onShareAccessCode() {");
		writeLine("    window.location.href = 'SHARE';");
		writeLine("}");
	}



	// ---- html creation ----

	// write message block
	private void writeMessageBlock(AppConfig config, String messageId, String divStyle) {

		// if message available
		String message = "";
		// A missing entry and empty text are treated the same: no wrapper div is written at all.
		LocaleEntry messageEntry = config.getStrings().getEntry(messageId);
		if (messageEntry != null) { message = messageEntry.getText(); }
		if (StringUtils.isNotEmpty(message)) {

			// write markdown converted to html
			writeLine("<div class=\"" + divStyle + "\">");

			// Link conversion runs before the split, so a link stays whole within its line. Lines
			// are not HTML-escaped, so the message text is written as markup.
			final List<String> messageLines = (List<String>) StringUtils.splitLines(convertMarkdownLinks(message, ""));
			for (String line : messageLines) {
				if (StringUtils.isBlank(line)) {
					// A blank line becomes a div holding &nbsp; so it keeps its height; an empty
					// div would collapse.
					writeLine("<div class=\"blank-line\">" + "&nbsp;" + "</div>");
				} else {
					writeLine("<div class=\"text-line\">" + escapePunctuationSpacing(line) + "</div>");
				}
			}

			writeLine("</div>");
		}
	}


	// escape plain text for use in html content
	private static String escapeHtml(String text) {
		// Null passes through as null rather than "". Callers that concatenate the result would
		// then get the text "null".
		if (text == null) { return null; }
		// "&" is replaced first; if it came later, the "&" inside the entities already produced
		// would be escaped again, giving "&amp;lt;" and the like.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&#39;");
	}


	// replace normal spaces that precede punctuation with &nbsp; (to avoid breaking)
	private static String escapePunctuationSpacing(String line) {
		// Guards against French-style spacing, where the mark would wrap onto the next line alone:
		// "Bonjour !" becomes "Bonjour&nbsp;!". Only one plain space before the mark is replaced.
		line = line.replace(" ?", "&nbsp;?");
		line = line.replace(" !", "&nbsp;!");
		line = line.replace(" :", "&nbsp;:");
		return line;
	}


	// format date (for UI field content)
	private String formatDate2(Date date) {
		// Uses the default locale captured when the builder was created, so month names follow the
		// device, for example "05 Mar 2024 | 14:30".
		SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy | HH:mm", locale2);
		return format.format(date);
	}


	// ---- html generation ----

	// new user registered page
	public String buildRegisteredPage(UserRecord user) {
		final AppSession session = getContext().getSession();
		final AppConfig config = session.getAccessConfig();

		writeHtmlOpen();

			writeHeadOpen();
			writeCharset();
			writeViewport();
				writeStyleOpen();
					writeShareStyles();
				writeStyleClose();
			writeHeadClose();


			writeBodyWithClass("user-registered");

		final String imagePath = config.getSettings().getString("top-image");
		if (StringUtils.isNotEmpty(imagePath)) {
			writeLine("<div class=\"image-block\"><img class=\"top-image\" src=\"" + resolveImagePath(imagePath) + "\" /></div>");
		}

			// title
			String title = "";
			// The title is only written when its text is non-empty, so a missing entry leaves out
			// the title div altogether.
			LocaleEntry titleEntry = config.getStrings().getEntry("Access_Registration_Completed_Title");
			if (titleEntry != null) { title = titleEntry.getText(); }
			if (StringUtils.isNotEmpty(title)) {
				writeLine("<div class=\"title\">" + escapePunctuationSpacing(title) + "</div>");
			}

			// message
			String message = "";
			LocaleEntry msgEntry = config.getStrings().getEntry("Access_Registration_Completed_Message");
			if (msgEntry != null) { message = msgEntry.getText(); }

			// Placeholders are filled in before link conversion, so a user value could itself form
			// part of a link. The value is HTML-escaped first.
			if (user != null) { message = replacePlaceholders(message, user); }

			// If the entry is missing, message is "" and whatever splitLines returns for empty
			// text gets written.
			final List<String> messageLines = (List<String>) StringUtils.splitLines(convertMarkdownLinks(message, ""));
			for (String line : messageLines) {
				if (StringUtils.isBlank(line)) {
					writeLine("<div class=\"blank-line\">" + "&nbsp;" + "</div>");
				} else {
					writeLine("<div class=\"text-line\">" + escapePunctuationSpacing(line) + "</div>");
				}
			}


			// form
			writeLine("<div class=\"input-form\">");
			writeLine("<form>");

				// This is a submit button in a form with no action, so pressing it resubmits the
				// form to the current page address.
				writeLine("<div class=\"button-block-center\">"
					+ "<button class=\"button1\" type=\"submit\" id=\"start-button\">" + translate("Button_Start") + "</button>"
					+ "</div>");

			writeLine("</form>");
			writeLine("</div>");

			writeBodyClose();

		writeHtmlClose();
		return getOutput();
	}


	// show access code page
	// param code: code to display
	public String buildAccessCodePage(String code) {
		final AppSession session = getContext().getSession();
		final AppConfig config = session.getAccessConfig();

		writeHtmlOpen();

			writeHeadOpen();
			writeCharset();
			writeViewport();
				writeStyleOpen();
					writeShareStyles();
				writeStyleClose();
			writeHeadClose();

			writeBodyWithClass("user-access");

			// title
		LocaleEntry titleEntry = config.getStrings().getEntry("Access_Show_Code_Title");
		String title = "";
		if (titleEntry != null) { title = titleEntry.getText(); }
		// Unlike the other pages, the title div is always written here, even when the text is
		// empty.
		writeLine("<div class=\"title\">" + escapePunctuationSpacing(title) + "</div>");


		// message
		code = StringUtils.insertSpaces(code, 2);

		// Defaults to the bare placeholder, so the code block still appears when no localized
		// message exists.
		String	codeMessage = "%access-code%";
		LocaleEntry codeEntry = config.getStrings().getEntry("Access_Show_Code_Message");
		if (codeEntry != null) { codeMessage = codeEntry.getText(); }

		// insert access-code span before markdown conversion
		codeMessage = codeMessage.replace("%access-code%",
			openDiv("")
			+ openDiv("share-icon-float-right")
				+ "<span onclick=\"onShareAccessCode()\">"
					+ "<img src=\"" + shareIconFileName() + "\" />"
				+ "</span>"
			+ closeDiv()
			+ "<span class=\"access-code\">" + code + "</span>"
			+ closeDiv());

		final List<String> messageLines = (List<String>) StringUtils.splitLines(convertMarkdownLinks(codeMessage, ""));
		for (String line : messageLines) {
			if (StringUtils.isBlank(line)) {
				writeLine("<div class=\"blank-line\">" + "&nbsp;" + "</div>");
			} else {
				writeLine("<div class=\"text-line\">" + escapePunctuationSpacing(line) + "</div>");
			}
		}

		// Closes a div that no line of this method opens.
		writeLine("</div>");

		// javascript
		writeLine("<script>");
		writeShareAccessScript();
		writeLine("</script>");

		writeBodyClose();

		writeHtmlClose();
		return getOutput();
	}


	// show user list
	public String buildUserListPage(UserList users) {
		writeHtmlOpen();

			writeHeadOpen();
			writeCharset();
			writeViewport();
				writeStyleOpen();
					writeShareStyles();
				writeStyleClose();
			writeHeadClose();

			writeBodyWithClass("user-list");

		// loop users
		for (Object obj : users) {
			UserRecord user = (UserRecord)obj;

			writeLine(openDiv("user-block"));

			// loop details
			ArrayList details = user.getDetails();
			for (Object obj2 : details) {
				UserDetail item = (UserDetail)obj2;
				// Empty details are skipped, so users' blocks can have different numbers of lines.
				if (StringUtils.isNotEmpty(item.getValue())) {
					writeLine(buildDivContent("user-detail", escapeHtml(item.getValue())));
				}
			}


			// registration date
			if (user.hasRegistrationDate()) {
				writeLine(buildDivContent("user-date", formatDate2(user.getRegistrationDate())));
			}

			writeLine(closeDiv());
		}


			writeBodyClose();

		writeHtmlClose();
		return getOutput();
	}


	// convert users to CSV
	public List toCsvLines(UserList users) {
		List lines = new ArrayList();
		StringBuilder builder = new StringBuilder();

		// Fixed format and Locale.US, so the output is stable whatever the device locale. This is
		// the same pattern UserParseHandler reads.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

		// loop users
		for (Object obj : users) {
			UserRecord user = (UserRecord)obj;
			// One builder is reused for every user and cleared at the start of each row.
			builder.setLength(0);

			// loop details
			ArrayList details = user.getDetails();
			for (Object obj2 : details) {
				UserDetail item = (UserDetail)obj2;
				if (StringUtils.isNotEmpty(item.getValue())) {

					// A value containing a comma is wrapped in quotes. Any quotes or line breaks
					// inside the value are left as they are.
					if (item.getValue().contains(",")) {
						builder.append("\"");
						builder.append(item.getValue());
						builder.append("\"");
					} else {
						builder.append(item.getValue());
					}
				}

				// The comma is added even for empty details, so columns stay aligned with the
				// detail order and the date is always last. For example, details "a" and "" plus a
				// date give "a,,2024-01-02 03:04:05".
				builder.append(",");
			}

			// registration date
			if (user.hasRegistrationDate()) {
				builder.append(dateFormat.format(user.getRegistrationDate()));
			}

			lines.add(builder.toString());
		}

		return lines;
	}


	// add user page
	public String buildAddUserPage() {
		final AppSession session = getContext().getSession();
		final AppConfig config = session.getAccessConfig();

		writeHtmlOpen();

			writeHeadOpen();
			writeCharset();
			writeViewport();
				writeStyleOpen();
					writeShareStyles();
				writeStyleClose();
			writeHeadClose();

			writeBodyWithClass("user-add");

		// image at top
		final String imagePath = config.getSettings().getString("top-image");
		if (StringUtils.isNotEmpty(imagePath)) {
			writeLine("<div class=\"image-block\"><img class=\"top-image\" src=\"" + resolveImagePath(imagePath) + "\" /></div>");
		}

		// title
		final LocaleEntry titleEntry = config.getStrings().getEntry("Access_Add_User_Title");
		final String title = (titleEntry != null) ? titleEntry.getText() : "";
		writeLine(buildDivContent("title", escapePunctuationSpacing(title)));

		// top message
		writeMessageBlock(config, "Access_Add_User_Message_Top", "message-top");


		// input form
		writeLine("<div class=\"input-form\">");
			writeLine("<form>");

			// loop field definitions
			final ArrayList fields = config.getUserFields();
			for (Object obj : fields) {
				final InputField field = (InputField)obj;

				// title
				writeLine(buildDivContent("user-detail-title",
					escapePunctuationSpacing(field.getTitle().getText())));

				// description
				if (field.hasDescription()) {
					writeLine(buildDivContent("user-detail-description",
						escapePunctuationSpacing(field.getDescription().getText())));
				}


				// input field
				final String id = "input-" + field.getCode();
				// Both the HTML type and the switch are driven by the field type. Types not listed
				// in the switch get only an empty input-field span.
				final String type = field.getType().getHtmlType();
				writeLine("<span class=\"input-field\">");

				// supported input types vary
				switch (field.getType()) {
					case TEXT:
					case NUMBER:
					case EMAIL_ADDRESS:
					case TELEPHONE_NUMBER:
					case URL: {

						// Inputs are named "input-" plus the field code, so whoever reads the
						// submitted form must use that prefix.
						writeLine("  <input type=\"" + type + "\" class=\"user-detail-input\" name=\"" + id + "\" id=\"" + id + "\" autocomplete=\"off\">");

						break;
					}


					case DROPDOWN_LIST: {

						writeLine("  <select class=\"user-detail-list\" name=\"" + id + "\" id=\"" + id + "\">");
						final ArrayList options = field.getOptions();
						for (Object obj2 : options) {
							final ListOption option = (ListOption)obj2;

							// option value is its own value if set, else its text
							String text = option.getLabel().getText();
							// The option label doubles as the submitted value when no explicit
							// value is set. Neither is escaped here.
							String value = text;
							if (option.hasValue()) { value = option.getValue(); }

							writeLine("    <option value=\"" + value + "\">" + text + "</option>");
						}
						writeLine("  </select>");

						break;
					}
				}

				writeLine("</span>");
			}


			// device id input if code required for device access
			if (isCodeRequired(config)) {
				writeLine(buildDivContent("user-detail-title", translate("Security_Device_Id")));
				writeLine("<span class=\"input-field\">");
					writeLine("<input type=\"text\" name=\"device-id\" id=\"input-device-id\" autocomplete=\"off\">");
				writeLine("</span>");
			}


			// bottom message
			writeMessageBlock(config, "Access_Add_User_Message_Bottom", "message-bottom");


			// submit and skip
			final String submitTextId = isCodeRequired(config) ? "Button_Submit" : "Button_Sign_Up";

			final boolean userCanSkip = canSkipRegistration(config);
			// With two buttons, both use the button2 style, so neither stands out over the other.
			final String buttonStyle = userCanSkip ? "button2" : "button1";


	writeLine("");
			writeLine("<div class=\"button-block-center\">");

			if (userCanSkip) {
				// Declared as type "button", so it does not submit the form; it is handled by the
				// script from writeSkipScript.
				writeLine("  " + "<button type=\"button\" id=\"skip-button\" class=\"" + buttonStyle + "\">" + translate("Button_Skip") + "</button>");
			}

			writeLine("  " + "<button type=\"submit\" id=\"submit-button\" class=\"" + buttonStyle + "\">" + translate(submitTextId) + "</button>");

			writeLine("</div>");




			writeLine("</form>");
		writeLine("</div>");


		// javascript
		writeLine("<script>");
		writeSkipScript(config);
		writeLine("</script>");

		writeBodyClose();

		writeHtmlClose();
		return getOutput();
	}


	// enter shared access code page
	public String buildAccessInputPage(String localDeviceId) {
		final AppSession session = getContext().getSession();
		final AppConfig config = session.getAccessConfig();


		writeHtmlOpen();

			writeHeadOpen();
			writeCharset();
			writeViewport();
				writeStyleOpen();
					writeShareStyles();
				writeStyleClose();

			writeHeadClose();

			writeBodyWithClass("user-access");

		final String imagePath = config.getSettings().getString("top-image");
		if (StringUtils.isNotEmpty(imagePath)) {
			writeLine("<div class=\"image-block\"><img class=\"top-image\" src=\"" + resolveImagePath(imagePath) + "\" /></div>");
		}

		// title
		LocaleEntry titleEntry = config.getStrings().getEntry("Access_Input_Title");
		String title = "";
		if (titleEntry != null) { title = titleEntry.getText(); }
		if (StringUtils.isNotEmpty(title)) {
			writeLine("<div class=\"title\">" + escapePunctuationSpacing(title) + "</div>");
		}


		// icon to share device id

		// message
		String deviceId = "";
		if (StringUtils.isNotEmpty(localDeviceId)) {
			// Empty or null ids stay "" rather than being passed to insertSpaces.
			deviceId = StringUtils.insertSpaces(localDeviceId, 2);
		}

		String codeMessage = "%device-id%";
		LocaleEntry codeEntry = config.getStrings().getEntry("Access_Input_Info");
		if (codeEntry != null) { codeMessage = codeEntry.getText(); }

		// insert device-id span before markdown conversion
		codeMessage = codeMessage.replace("%device-id%",
			openDiv("device-id-block")
			+ openDiv("share-icon-float-right")
				+ "<span onclick=\"onShareDeviceId()\">"
					+ "<img src=\"" + shareIconFileName() + "\" />"
				+ "</span>"
			+ closeDiv()
			+ "<span class=\"device-id\">" + deviceId + "</span>"
			+ closeDiv());


		final List<String> messageLines = (List<String>) StringUtils.splitLines(convertMarkdownLinks(codeMessage, ""));
		for (String line : messageLines) {
			if (StringUtils.isBlank(line)) {
				writeLine("<div class=\"blank-line\">" + "&nbsp;" + "</div>");
			} else {
				writeLine("<div class=\"text-line\">" + escapePunctuationSpacing(line) + "</div>");
			}
		}


		writeLine("<div class=\"input-form\">");
			writeLine("<form>");

				// text box
				writeLine("<div><span class=\"input-field\"><input type=\"number\" name=\"code\" id=\"input-access-code\"></span></div>");

				// button
				writeLine("<div class=\"button-block-center\"><button type=\"submit\" id=\"submit-button\" class=\"button1\">" + translate("Button_Submit") + "</button></div>");

			writeLine("</form>");
		writeLine("</div>");

		// app version
		writeLine("<div class=\"app-version\">" + getContext().getVersionName() + "</div>"); 


		// script
		writeLine("<script>");
		writeShareDeviceScript();
		writeLine("</script>");

		writeBodyClose();
		writeHtmlClose();
		return getOutput();
	}



}
