/*
 * Shows a list-type setting as HTML in a centred dialog and reports the chosen value to a
 * SettingsController. The setting comes either from the pending settings list by index or from a
 * title, entries, values and value passed in the arguments. A clicked "L-<n>" link picks values[n]
 * and hands the setting to the listener, which must be set with setListener before any click.
 */
package app.audiobook.ui;

import app.util.BitmapUtil;
import app.controller.SettingsController;
import app.settings.SettingItem;
import app.settings.SettingType;
import app.util.StringUtils;

import android.os.Bundle;
import android.view.Gravity;

public class ListPickerFragment extends ListBaseFragment
{
	private SettingsController listener;

	/**
	 * Builds the setting again on every call: with an index it returns the shared pending item,
	 * otherwise a new LIST item, so a value set on an argument-built item lives only on that one
	 * object.
	 */
	private SettingItem getSetting()
	{
		SettingItem setting = null;
		
		Bundle arguments = this.getArguments();
		if (arguments != null && arguments.containsKey("setting-index"))
		{
			int cellIndex = arguments.getInt("setting-index");
			setting = this.getSettingsConfig().getPendingItems().get(cellIndex);
		}
		else if (arguments != null)
		{
			setting = new SettingItem();
			setting.setType(SettingType.LIST);
			setting.setTitle(arguments.getString("setting-title"));
			setting.setEntries(arguments.getStringArray("setting-entries"));
			setting.setValues(arguments.getStringArray("setting-values"));
			setting.setDefaultValue(arguments.getString("setting-value"));
			setting.setValue(arguments.getString("setting-value"));
		}
		else
		{
			setting = new SettingItem();
			setting.setType(SettingType.LIST);
		}

		return setting;
	}
	
	public static ListPickerFragment newInstanceForIndex(int cellIndex)
	{
		ListPickerFragment fragment = new ListPickerFragment();

		// Params
		Bundle arguments = new Bundle();
		arguments.putInt("setting-index", cellIndex);
		fragment.setArguments(arguments);

		return fragment;
	}

	public static ListPickerFragment newInstance(String title, String[] displayNames, String[] displayValues, String value)
	{
		ListPickerFragment fragment = new ListPickerFragment();

		// Params
		Bundle arguments = new Bundle();
		arguments.putString("setting-title", title);
		arguments.putStringArray("setting-entries", displayNames);
		arguments.putStringArray("setting-values", displayValues);
		arguments.putString("setting-value", value);
		fragment.setArguments(arguments);

		return fragment;
	}
	
	public void setListener(SettingsController listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected void loadContent()
	{
		SettingItem setting = this.getSetting();
		String html = this.getAppLibrary().getHtmlBuilder().getSettingListHtml(setting);
		this.getWebViewer().clear();
		this.getWebViewer().loadHtml(html);
	}
	
	@Override
	protected String getBodyCssSelector()
	{
		return "body.settings-list";
	}
	
	@Override
	protected int getContentGravity()
	{
		return Gravity.CENTER;
	}

	@Override
	protected int getDialogHeight()
	{
		SettingItem setting = this.getSetting();
		int rows = setting.getEntries().length;
		// Multiplies before dividing in int arithmetic; with a display height of 2000, 7 entries
		// give 2000*75/100 = 1500 and 3 entries give 2000*60/100 = 1200.
		return (BitmapUtil.getDisplayHeight(this.getActivity()) * (rows > 5 ? 75 : 60) / 100);
	}
	
	@Override
	protected int getDialogWidth()
	{
		return (int)(BitmapUtil.getDisplayWidth(this.getActivity()) * 0.90);
	}
	
	@Override
	protected void handleLinkClick(String href)
	{
		href = StringUtils.cleanLink(href);
		if (href.startsWith("L-"))
		{
			// For "L-3" the substring is "3", so values[3] becomes the value; links without the
			// "L-" prefix are ignored.
			int itemIndex = StringUtils.parseInt(href.substring(2));
			SettingItem setting = this.getSetting();
			setting.setValue(setting.getValues()[itemIndex]);
			this.listener.onSettingChanged(setting);
		}
	}
}
