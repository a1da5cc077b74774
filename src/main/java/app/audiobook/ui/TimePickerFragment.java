/*
 * Shows a system time picker for one pending setting chosen by index. It writes the chosen time
 * back to that setting as an hour:minute string, then tells the SettingsController given to
 * setListener.
 */
package app.audiobook.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import app.controller.SettingsController;
import app.settings.SettingItem;
import app.util.StringUtils;
import app.util.TimeOfDay;

public class TimePickerFragment extends DialogBaseFragment implements TimePickerDialog.OnTimeSetListener
{
	private SettingsController listener;
	
	private SettingItem getSetting()
	{
		SettingItem setting = null;
		
		Bundle arguments = this.getArguments();
		// Without arguments the setting is null, so the fragment relies on being built with
		// newInstance.
		if (arguments != null)
		{
			int cellIndex = arguments.getInt("setting-index");
			setting = this.getSettingsConfig().getPendingItems().get(cellIndex);
		}
		return setting;
	}
	
	public static TimePickerFragment newInstance(int cellIndex)
	{
		TimePickerFragment fragment = new TimePickerFragment();

		// Params
		Bundle arguments = new Bundle();
		arguments.putInt("setting-index", cellIndex);
		fragment.setArguments(arguments);

		return fragment;
	}
	

	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the setting's value, or its default, for the picker
		SettingItem setting = this.getSetting();
		String day = setting.getValue();
		// An empty stored value falls back to the default before being parsed into hours and
		// minutes.
		if (StringUtils.isEmpty(day))
			day = setting.getDefaultValue();
		TimeOfDay time = new TimeOfDay(day);
		
		// Create a new instance of TimePickerDialog and return it
		TimePickerDialog timePicker = new TimePickerDialog(getActivity(),
				this, time.getHours(), time.getMinutes(), DateFormat.is24HourFormat(getActivity()));
		return timePicker;
	}
	
	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		 SettingItem setting = this.getSetting();
		 // Both parts are zero-padded to two digits, so 7 and 5 become "07:05". The picker's 12-
		 // or 24-hour display follows the device setting, but the stored value always uses the
		 // 0-23 hour.
		 String newTime = StringUtils.zeroPad(hourOfDay, 2) + ":" + StringUtils.zeroPad(minute, 2);
		 this.getSetting().setValue(newTime);
		 this.listener.onSettingChanged(setting);
	}
	
	public void setListener(SettingsController listener)
	{
		this.listener = listener;
	}
}
