package app.main;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import app.audiobook.ui.HtmlPageFragment;
import app.builder.AppContext;
import app.useraccess.AccessPageBuilder;
import app.useraccess.UserList;

/**
 * The pages of the registration access mode: adding a user and the list of the users added
 * (BaseActivity.addUser, showUserList). The page of the list can be shared as text.
 */
public class UserFragment extends HtmlPageFragment {
    public static final int ADD_USER = 1;
    public static final int USER_LIST = 2;

    private int page;

    public static UserFragment newInstance(int page) {
        UserFragment fragment = new UserFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("user-page", page);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void readFragmentArgs() {
        page = getArguments() != null ? getArguments().getInt("user-page", ADD_USER) : ADD_USER;
    }

    private UserList getUsers() {
        return ((ReaderApp) requireActivity().getApplication()).getUsers();
    }

    @Override
    protected void loadContent() {
        AccessPageBuilder builder = new AccessPageBuilder(getAppRoot());
        String html = page == USER_LIST ? builder.buildUserListPage(getUsers()) : builder.buildAddUserPage();
        getWebView().loadHtml(html);
    }

    /** Shares the users as lines of comma-separated values. */
    public void share() {
        AppContext context = getAppRoot();
        List lines = new AccessPageBuilder(context).toCsvLines(getUsers());
        StringBuilder text = new StringBuilder();
        for (Object line : lines) {
            text.append(line).append('\n');
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getAppName());
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(intent, localize("Menu_Users_List")));
    }
}
