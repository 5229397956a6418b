package com.telnonor.datefordrive.ui.time;

import android.view.View;
import android.widget.NumberPicker;

import com.telnonor.datefordrive.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time wheels (NumberPickers year, month, day, hour, min of layout timepicker). The year
 * wheel offers the given year and the next one.
 */
public class WheelMain {
	private View view;
	private boolean hasTime;
	private NumberPicker wv_year;
	private NumberPicker wv_month;
	private NumberPicker wv_day;
	private NumberPicker wv_hours;
	private NumberPicker wv_mins;
	public int screenheight;

	public WheelMain(View view, boolean hasTime) {
		this.view = view;
		this.hasTime = hasTime;
	}

	/**
	 * month counts from 0, as Calendar.MONTH.
	 */
	public void initDateTimePicker(int year, int month, int day, int h, int m) {
		wv_year = (NumberPicker) view.findViewById(R.id.year);
		wv_year.setMinValue(year);
		wv_year.setMaxValue(year + 1);
		wv_year.setValue(year);
		wv_month = (NumberPicker) view.findViewById(R.id.month);
		wv_month.setMinValue(1);
		wv_month.setMaxValue(12);
		wv_month.setValue(month + 1);
		wv_day = (NumberPicker) view.findViewById(R.id.day);
		wv_day.setMinValue(1);
		updateDays();
		wv_day.setValue(day);
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDays();
			}
		};
		wv_year.setOnValueChangedListener(listener);
		wv_month.setOnValueChangedListener(listener);

		wv_hours = (NumberPicker) view.findViewById(R.id.hour);
		wv_hours.setMinValue(0);
		wv_hours.setMaxValue(23);
		wv_hours.setValue(h);
		wv_mins = (NumberPicker) view.findViewById(R.id.min);
		wv_mins.setMinValue(0);
		wv_mins.setMaxValue(59);
		wv_mins.setValue(m);
		if (!hasTime) {
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
		}
	}

	// The day wheel ends at the last day of the chosen month.
	private void updateDays() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(wv_year.getValue(), wv_month.getValue() - 1, 1);
		wv_day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	/**
	 * The chosen local date and time (seconds 0); 00:00 without the time wheels.
	 */
	public Date getDate() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(wv_year.getValue(), wv_month.getValue() - 1, wv_day.getValue(),
				hasTime ? wv_hours.getValue() : 0, hasTime ? wv_mins.getValue() : 0, 0);
		return c.getTime();
	}
}
