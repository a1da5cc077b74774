/*
 * Drives the user access pages: adding a user, listing users, registering at start-up, the page
 * after registering and the access-code page. loadContent picks a page builder by the page number
 * from the arguments. The web view's links come back through handleUrl. Form posts arrive as a
 * query on the base URL and go to submit. A saved user is written to the day's users file under
 * the app's "users" folder. readUsers merges every file in name order, so each page is built from
 * what is on disk.
 */
package app.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.audiobook.ui.HtmlPageFragment;
import app.builder.AppContext;
import app.common.ContentWebView;
import app.useraccess.AccessPageBuilder;
import app.useraccess.InputField;
import app.useraccess.UserHandlerFactory;
import app.useraccess.UserList;
import app.useraccess.UserRecord;
import app.useraccess.UserXmlWriter;

/**
 * The pages of the user access modes: adding a user and the list of the users added
 * (BaseActivity.addUser, showUserList), the registration at the start with its page once
 * registered, and the access page that shows the device id (access code mode). The page of the
 * list can be shared as text. The users are kept in the daily users files (u-yyyy-MM-dd.xml) of
 * the app's "users" folder.
 */
public class UserFragment extends HtmlPageFragment {
    /**
     * Page numbers kept in the fragment arguments under "user-page".
     */
    public static final int ADD_USER = 1;
    public static final int USER_LIST = 2;
    public static final int REGISTER = 3;
    public static final int REGISTERED = 4;
    public static final int ACCESS_CODE = 5;

    private int page;
    /**
     * Only set in memory; after the fragment is recreated it is null until the registered page
     * fills it again.
     */
    private UserRecord registeredUser;

    public static UserFragment newInstance(int page) {
        UserFragment fragment = new UserFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("user-page", page);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void readFragmentArgs() {
        // Missing arguments fall back to the add-user page.
        page = getArguments() != null ? getArguments().getInt("user-page", ADD_USER) : ADD_USER;
    }

    /** The users of all the users files, oldest file first. */
    public static UserList readUsers(Context context) {
        UserList users = new UserList();
        // listFiles gives null when the folder does not exist yet, which leaves the list empty.
        File[] files = new File(context.getFilesDir(), "users").listFiles();
        if (files != null) {
            // Names like u-yyyy-MM-dd.xml sort by date, so an alphabetical sort reads the oldest
            // file first and the newest users come last.
            Arrays.sort(files);
            // A single parser fills the one list across all files.
            UserHandlerFactory factory = new UserHandlerFactory();
            factory.setUsers(users);
            for (File file : files) {
                try (InputStream in = new FileInputStream(file)) {
                    factory.parse(in);
                } catch (Exception e) {
                    // A file that fails to parse is logged and skipped, and the remaining files
                    // are still read.
                    android.util.Log.w("AB-Users", "Cannot read " + file, e);
                }
            }
        }
        return users;
    }

    /** Adds the user to the users file of the day it registered. */
    private void saveUser(UserRecord user) {
        // Every file is read again so the new user is added to the full, current list before it is
        // written.
        UserList users = readUsers(requireContext());
        users.add(user);
        File folder = new File(requireContext().getFilesDir(), "users");
        folder.mkdirs();
        Date date = user.getRegistrationDate();
        // The whole list and the user's registration date go to the writer, and its output
        // replaces the whole file named for that date.
        String xml = new UserXmlWriter().writeUsersXml(users, date);
        try (OutputStream out = new FileOutputStream(new File(folder, UserXmlWriter.fileNameFor(date)))) {
            out.write(xml.getBytes("UTF-8"));
        } catch (Exception e) {
            // A write failure shows an error on the page, but submit goes on to the next page
            // anyway.
            showError(e.toString());
        }
    }

    private UserList getUsers() {
        return readUsers(requireContext());
    }

    private String getDeviceId() {
        // ANDROID_ID is the per-device identifier shown on the access page and shared by the SHARE
        // link.
        return Settings.Secure.getString(requireContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    protected void loadContent() {
        AccessPageBuilder builder = new AccessPageBuilder(getAppRoot());
        String html;
        if (page == USER_LIST) {
            html = builder.buildUserListPage(getUsers());
        } else if (page == ACCESS_CODE) {
            html = builder.buildAccessInputPage(getDeviceId());
        } else if (page == REGISTERED) {
            if (registeredUser == null) { // the page made again (rotation): its user is the one saved last
                UserList users = getUsers();
                // Because files are read oldest first, the last entry is the user saved most
                // recently; with no users it stays null.
                registeredUser = users.isEmpty() ? null : users.get(users.size() - 1);
            }
            html = builder.buildRegisteredPage(registeredUser);
        } else {
            // Both ADD_USER and REGISTER fall through to the add-user form.
            html = builder.buildAddUserPage();
        }
        getWebView().loadHtml(html);
    }

    /**
     * The pages' links: SKIP (registration skipped), SHARE (the device id) and their forms, sent
     * to the page's own address with the inputs as its query.
     */
    @Override
    protected void handleUrl(String url) {
        // Links come either with the web view's base URL in front or bare; the prefix is removed
        // so both match the same tests.
        String link = url.startsWith(ContentWebView.BASE_URL) ? url.substring(ContentWebView.BASE_URL.length()) : url;
        if (link.equals("SKIP")) {
            getHostActivity().onRegistrationDone();
        } else if (link.equals("SHARE")) {
            shareText(getDeviceId());
        } else if (link.startsWith("?")) {
            submit(Uri.parse(url));
        } else {
            super.handleUrl(url);
        }
    }

    private void submit(Uri form) {
        if (page == REGISTERED) {
            getHostActivity().onRegistrationDone();
        } else if (page == ACCESS_CODE) {
            // No key for the code is made here: the app stays locked.
            showNotification(localize("Security_Access_Code"), localize("Security_Access_Code_Required"));
        } else if (page == ADD_USER || page == REGISTER) {
            UserRecord user = new UserRecord();
            // The fields come from the access settings, so the saved details follow the same order
            // and codes as the form's inputs.
            for (Object field : getAppRoot().getSession().getAccessConfig().getUserFields()) {
                String code = ((InputField) field).getCode();
                String value = form.getQueryParameter("input-" + code);
                // A field missing from the query is stored as an empty string, so every configured
                // code is always present on the record.
                user.addDetail(code, value != null ? value : "");
            }
            // The submit time sets both the record's date and the daily file it is saved to.
            user.setRegistrationDate(new Date());
            saveUser(user);
            if (page == REGISTER) {
                registeredUser = user;
                page = REGISTERED;
                // The argument is updated as well as the field, so a recreated fragment opens on
                // the registered page, not the register form.
                getArguments().putInt("user-page", REGISTERED); // the page kept after a rotation
                loadContent();
            } else {
                getHostActivity().showUserList();
            }
        }
    }

    private void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getAppRoot().getAppName());
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser title is the localized users-list label, even when the device id is being
        // shared.
        startActivity(Intent.createChooser(intent, localize("Menu_Users_List")));
    }

    /** Shares the users as lines of comma-separated values. */
    public void share() {
        AppContext context = getAppRoot();
        // The builder turns the users on disk into CSV lines, and each line is ended with a
        // newline before the text is shared.
        List lines = new AccessPageBuilder(context).toCsvLines(getUsers());
        StringBuilder text = new StringBuilder();
        for (Object line : lines) {
            text.append(line).append('\n');
        }
        shareText(text.toString());
    }
}
