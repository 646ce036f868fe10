/*
 * Edits a time-of-day preference in a dialog. The picker opens on the hour and minute of the
 * stored value, or of the current time if nothing is stored. On OK, the chosen hour and minute on
 * today's date are stored as milliseconds.
 */
package com.garvolix.saycallername.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Lets the user pick a time of day and stores it as a long (milliseconds of that time today) under
 * its key, as PreferenceController.getPrefQuietTimeStart/End read it.
 */
public class TimePreference extends DialogPreference {

	private TimePicker mTimePicker;

	public TimePreference(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected View onCreateDialogView() {
		Calendar calendar = Calendar.getInstance();
		// Only the hour and minute of the stored instant are used, so its date does not matter.
		// With nothing stored, the default value makes the picker show the current time.
		calendar.setTimeInMillis(getPersistedLong(calendar.getTimeInMillis()));

		mTimePicker = new TimePicker(getContext());
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		return mTimePicker;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
			calendar.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			long time = calendar.getTimeInMillis();
			if (callChangeListener(time)) {
				persistLong(time);
			}
		}
	}
}
