// Stand-in for the online sign-in service of the account pages (not rebuilt): the accounts are
// kept on this machine, in the file accounts.properties of the app's files folder, and each
// request is answered at once with the error codes the pages check (ERROR_INVALID_EMAIL,
// ERROR_USER_NOT_FOUND, ERROR_WRONG_PASSWORD, ERROR_EMAIL_ALREADY_IN_USE, ERROR_WEAK_PASSWORD).
// Each line of the file is "account.<email>=<password><TAB><name>", plus "signed-in=<email>".
package app.ui;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.regex.Pattern;

import callback.FailureCallback;

public class AccountRequest {
    private static final Pattern EMAIL = Pattern.compile("^.+@.+(\\.[^\\.]+)+$");

    private final File file;
    private final Properties accounts = new Properties();
    private String errorCode;
    private String errorText;

    /** Reads the accounts and the signed-in user of the app. */
    public AccountRequest(Context context) {
        file = new File(context.getFilesDir(), "accounts.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                accounts.load(in);
            } catch (IOException e) {
                fail("ERROR_INTERNAL", e.getMessage());
            }
        }
    }

    public boolean isSignedIn() {
        return getEmail().length() > 0;
    }

    /** The signed-in user's email, "" when nobody is signed in. */
    public String getEmail() {
        return accounts.getProperty("signed-in", "");
    }

    public String getUserName() {
        return isSignedIn() ? field(getEmail(), 1) : "";
    }

    public AccountRequest signIn(String email, String password) {
        if (checkPassword(email, password)) {
            accounts.setProperty("signed-in", email);
            save();
        }
        return this;
    }

    /** Creates the account and signs in to it. */
    public AccountRequest signUp(String email, String password, String name) {
        if (!EMAIL.matcher(email).matches()) {
            fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        } else if (accounts.containsKey("account." + email)) {
            fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use.");
        } else if (password.length() < 6) {
            fail("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.");
        } else {
            accounts.setProperty("account." + email, password + "\t" + name);
            accounts.setProperty("signed-in", email);
            save();
        }
        return this;
    }

    public AccountRequest signOut() {
        accounts.remove("signed-in");
        save();
        return this;
    }

    /** Stands for the mail with a reset link: the service only checks that the account exists. */
    public AccountRequest sendPasswordReset(String email) {
        if (!accounts.containsKey("account." + email)) {
            fail("ERROR_USER_NOT_FOUND", "There is no user with this email address.");
        }
        return this;
    }

    /** Moves the signed-in account to a new email, and renames it when name is not null. */
    public AccountRequest changeEmail(String password, String newEmail, String name) {
        String email = getEmail();
        if (checkPassword(email, password)) {
            if (!EMAIL.matcher(newEmail).matches()) {
                fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
            } else if (!newEmail.equalsIgnoreCase(email) && accounts.containsKey("account." + newEmail)) {
                fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use.");
            } else {
                String value = password + "\t" + (name != null ? name : field(email, 1));
                accounts.remove("account." + email);
                accounts.setProperty("account." + newEmail, value);
                accounts.setProperty("signed-in", newEmail);
                save();
            }
        }
        return this;
    }

    public AccountRequest changePassword(String password, String newPassword) {
        String email = getEmail();
        if (checkPassword(email, password)) {
            if (newPassword.length() < 6) {
                fail("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.");
            } else {
                accounts.setProperty("account." + email, newPassword + "\t" + field(email, 1));
                save();
            }
        }
        return this;
    }

    public AccountRequest updateProfile(String name) {
        String email = getEmail();
        if (!isSignedIn()) {
            fail("ERROR_USER_NOT_FOUND", "No user is signed in.");
        } else {
            accounts.setProperty("account." + email, field(email, 0) + "\t" + name);
            save();
        }
        return this;
    }

    public AccountRequest deleteAccount(String password) {
        String email = getEmail();
        if (checkPassword(email, password)) {
            accounts.remove("account." + email);
            accounts.remove("signed-in");
            save();
        }
        return this;
    }

    /** Runs the callback now if the request succeeded. */
    public AccountRequest addOnSuccess(Runnable callback) {
        if (errorCode == null) {
            callback.run();
        }
        return this;
    }

    /** Runs the callback now if the request failed. */
    public AccountRequest addOnFailure(FailureCallback callback) {
        if (errorCode != null) {
            callback.onFailure(errorCode, errorText);
        }
        return this;
    }

    private boolean checkPassword(String email, String password) {
        if (!EMAIL.matcher(email).matches()) {
            fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        } else if (!accounts.containsKey("account." + email)) {
            fail("ERROR_USER_NOT_FOUND", "There is no user with this email address.");
        } else if (!field(email, 0).equals(password)) {
            fail("ERROR_WRONG_PASSWORD", "The password is invalid.");
        }
        return errorCode == null;
    }

    private String field(String email, int index) {
        String[] parts = accounts.getProperty("account." + email, "").split("\t", -1);
        return index < parts.length ? parts[index] : "";
    }

    private void fail(String code, String text) {
        if (errorCode == null) {
            errorCode = code;
            errorText = text;
        }
    }

    private void save() {
        try (OutputStream out = new FileOutputStream(file)) {
            accounts.store(out, null);
        } catch (IOException e) {
            fail("ERROR_INTERNAL", e.getMessage());
        }
    }
}
