/*
 * Renders the pending settings list as an HTML page and handles taps on its "S-n" links.
 * loadContent first asks the controller to prepare the list, then writes one row per titled item.
 * handleUrl chooses the action by item kind: a checkbox is toggled in place, an item with entries
 * opens the host's list dialog, and a time item opens a TimePickerFragment. Every chosen value
 * comes back through onSettingChanged, which closes the dialog, hands the item to the controller
 * and redraws the page. S-n is always an index into the same list returned by getSettings.
 */
package app.reader;

import app.audiobook.ui.HtmlPageFragment;
import app.audiobook.ui.ListPickerFragment;
import app.audiobook.ui.TimePickerFragment;
import app.controller.SettingsController;
import app.main.BaseActivity;
import app.publication.ScriptureReader;
import app.settings.SettingItem;
import app.settings.SettingList;
import app.settings.SettingType;
import app.text.HtmlEscape;
import app.util.StringUtils;

/**
 * The settings screen: the entries of the app's settings list with their values; a tap ("S-n")
 * opens the entry's choices and the chosen value is put in force.
 */
public class SettingsFragment extends HtmlPageFragment implements SettingsController {

    /**
     * Null while the fragment isn't attached; every caller checks for it.
     */
    private BaseActivity getHostActivityOrNull() {
        return (BaseActivity) getActivity();
    }

    private SettingList getSettings() {
        return ((ScriptureReader) getAppRoot()).getPendingItems();
    }

    /** Made again after a rotation: a choice or time left open tells this screen what is picked. */
    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Finds an open list picker by the tag "Choice", so that tag must match the one the list
        // dialog is shown under.
        if (getParentFragmentManager().findFragmentByTag("Choice") instanceof ListPickerFragment) {
            ((ListPickerFragment) getParentFragmentManager().findFragmentByTag("Choice")).setListener(this);
        }
        // "Time" is the tag handleUrl uses when it shows the TimePickerFragment.
        if (getParentFragmentManager().findFragmentByTag("Time") instanceof TimePickerFragment) {
            ((TimePickerFragment) getParentFragmentManager().findFragmentByTag("Time")).setListener(this);
        }
    }

    /**
     * Renders the whole list again on every call, including after each change.
     */
    @Override
    protected void loadContent() {
        BaseActivity activity = getHostActivityOrNull();
        if (activity != null) {
            // Lets the controller get the list ready before it is read; when detached this is
            // skipped and the list is rendered as it stands.
            activity.getController().prepareSettings();
        }
        SettingList settings = getSettings();
        StringBuilder html = new StringBuilder("<html><body>");
        // The link carries the list index i, so skipped untitled entries leave gaps in the numbers
        // rather than shifting them.
        for (int i = 0; i < settings.size(); i++) {
            SettingItem item = settings.get(i);
            // Entries with no title get no row and can't be tapped.
            if (StringUtils.isNotEmpty(item.getTitle())) {
                html.append("<div class=\"setting\"><a href=\"S-").append(i).append("\">")
                        .append(HtmlEscape.escape(localize(item.getTitle()))).append("</a>");
                // A checkbox shows isChecked, which uses the default while no value is set. Other
                // kinds show a value only when one is set.
                if (item.getType() == SettingType.CHECKBOX) {
                    html.append(" <input type=\"checkbox\"").append(item.isChecked() ? " checked" : "").append("/>");
                } else if (StringUtils.isNotEmpty(item.getValue())) {
                    html.append(" <span class=\"setting-value\">").append(HtmlEscape.escape(valueText(item))).append("</span>");
                }
                html.append("</div>");
            }
        }
        html.append("</body></html>");
        getWebView().loadHtml(html.toString());
    }

    /** The text of the entry that the setting's value stands for, else the value itself. */
    private String valueText(SettingItem item) {
        String[] entries = item.getEntries();
        String[] values = item.getValues();
        // Pairs entries and values by position, up to the shorter array. With values {"0","1"} and
        // entries {"Off","On"}, a value "1" shows the localized "On". No match, or a missing
        // array, shows the raw value.
        for (int i = 0; entries != null && values != null && i < entries.length && i < values.length; i++) {
            if (values[i].equals(item.getValue())) {
                return localize(entries[i]);
            }
        }
        return item.getValue();
    }

    /**
     * Dispatches in a fixed order: checkbox first, then any item with entries whatever its type,
     * then TIME. Out-of-range indexes and other kinds do nothing.
     */
    @Override
    protected void handleUrl(String url) {
        String link = StringUtils.cleanLink(url);
        BaseActivity activity = getHostActivityOrNull();
        if (link.startsWith("S-") && activity != null) {
            int index = StringUtils.parseInt(link.substring(2));
            SettingList settings = getSettings();
            // Toggles from isChecked. An unset value with defaultChecked true becomes the string
            // "false".
            if (index >= 0 && index < settings.size() && settings.get(index).getType() == SettingType.CHECKBOX) {
                // A tap on a checkbox switches it
                settings.get(index).setValue(String.valueOf(!settings.get(index).isChecked()));
                // Uses the same path as a dialog choice, so the value is applied and the page
                // redrawn.
                onSettingChanged(settings.get(index));
            } else if (index >= 0 && index < settings.size() && settings.get(index).getEntries() != null) {
                // Passes this fragment as the receiver of the chosen value.
                activity.showSettingDialog(settings.get(index), this);
            } else if (index >= 0 && index < settings.size() && settings.get(index).getType() == SettingType.TIME) {
                // The picker is made with the list index, not the item.
                TimePickerFragment picker = TimePickerFragment.newInstance(index);
                picker.setListener(this);
                picker.show(getParentFragmentManager(), "Time");
            }
        } else {
            // Links other than "S-" go to the base page handler.
            super.handleUrl(url);
        }
    }

    /**
     * Called for checkbox taps and by the pickers. It closes any open setting dialog and applies
     * the item through the controller, both only while attached. It always redraws so the shown
     * value follows.
     */
    @Override
    public void onSettingChanged(SettingItem setting) {
        BaseActivity activity = getHostActivityOrNull();
        if (activity != null) {
            activity.dismissDialog();
            activity.getController().applySetting(setting);
        }
        loadContent();
    }
}
