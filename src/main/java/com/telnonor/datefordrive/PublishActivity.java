/*
 * First step of publishing a trip. It collects a title, a purpose, start and end places, planned
 * user and car counts, and a start and end time. The times come either from the set_times chain of
 * date and time dialogs, which fills d1 and then d2, or from the wheel dialogs on start_time and
 * end_time. Tapping next validates the form with checkInput, builds a TripEntity into the static
 * trip field, and opens PublishNextActivity. A PUBLISH_SUCCESS broadcast closes this screen.
 */
package com.telnonor.datefordrive;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.ui.time.ScreenInfo;
import com.telnonor.datefordrive.ui.time.WheelMain;
import com.telnonor.datefordrive.utils.DateUtils;
import com.telnonor.http.TripEntity;

import java.util.Calendar;
import java.util.Date;

public class PublishActivity extends BaseActivity implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	public static final String TIMEPICKER_TAG = "timepicker";
	public static final String DATEPICKER_TAG = "datepicker";
	private static final String TAG = "PublishActivity";
	public static final String TRIP_KEY = "trip_key";
	TextView back_btn_title;
	TextView title;
	TextView title_right;
	EditText trip_title;
	EditText trip_purpose;
	LinearLayout set_times;
	TextView start_time;
	TextView end_time;
	EditText start_place;
	EditText end_place;
	EditText plan_user_num;
	EditText plan_car_num;

	WheelMain wheelMain;
	DatePickerDialog datePickerDialog;
	TimePickerDialog timePickerDialog;

	/**
	 * Smallest gap allowed between end and start, in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000.
	 */
	public static long MIN_TIME = 2 * 60 * 60 * 1000; // 最少时间为两小时

	/**
	 * Static, so the trip is reachable from other classes without being put into an Intent. It is
	 * replaced on every valid tap of next.
	 */
	public static TripEntity trip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish);
		getActionBar().hide();
		// This registration must stay paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, new IntentFilter(
				"com.telnonor.intent.action.PUBLISH_SUCCESS"));
		// The calendar is captured once. Both pickers start at this moment, and its year bounds
		// the date picker to this year and the next.
		calendar = Calendar.getInstance();
		datePickerDialog = DatePickerDialog.newInstance(this,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), true);
		timePickerDialog = TimePickerDialog.newInstance(this,
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), false, false);
		back_btn_title = (TextView) findViewById(R.id.back_btn_title);
		back_btn_title.setText(R.string.cancel);
		back_btn_title.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.publish);
		title_right = (TextView) findViewById(R.id.title_right);
		title_right.setText(R.string.next);
		title_right.setOnClickListener(this);
		trip_title = (EditText) findViewById(R.id.trip_title);
		trip_purpose = (EditText) findViewById(R.id.trip_purpose);
		set_times = (LinearLayout) findViewById(R.id.set_times);
		set_times.setOnClickListener(this);
		start_time = (TextView) findViewById(R.id.start_time);
		start_time.setOnClickListener(this);
		end_time = (TextView) findViewById(R.id.end_time);
		end_time.setOnClickListener(this);
		start_place = (EditText) findViewById(R.id.start_place);
		end_place = (EditText) findViewById(R.id.end_place);
		plan_user_num = (EditText) findViewById(R.id.plan_user_num);
		plan_car_num = (EditText) findViewById(R.id.plan_car_num);
		// The summary line starts with empty start and end values and is rewritten by onTimeSet.
		TextView tv = (TextView) set_times.getChildAt(0);
		tv.setText(this.getString(R.string.start_time, "") + "\n\n"
				+ getString(R.string.end_time, ""));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, including a return from the next publishing step.
		Toast.makeText(this, "请填写所有带*的信息", Toast.LENGTH_LONG).show();
		super.onResume();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast closes this screen whatever the intent carries.
			finish();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_title:
			this.finish();
			break;
		case R.id.title_right:
			// Nothing is built unless checkInput returns true.
			if (checkInput()) {
				trip = new TripEntity();
				trip.trip_creator = Constants.UserInfo.openid;
				trip.trip_title = trip_title.getText().toString();
				trip.trip_scene = "";
				trip.trip_purpose = trip_purpose.getText().toString();
				// Milliseconds become whole seconds; for example 1,700,000,000,500 ms gives
				// 1,700,000,000.
				trip.start_date = d1.getTime() / 1000;
				trip.end_date = d2.getTime() / 1000;
				trip.trip_duration = 28800;
				trip.start_place = start_place.getText().toString();
				trip.end_place = end_place.getText().toString();
				trip.trip_path = "";
				trip.trip_km = -1;
				trip.trip_desc = "";
				// checkInput has already required both counts to be non-empty strings of digits.
				trip.plan_car_num = Integer.parseInt(plan_car_num.getText()
						.toString());
				trip.plan_user_num = Integer.parseInt(plan_user_num.getText()
						.toString());
				// Cars may not outnumber users: 3 cars and 5 users continues, while 6 cars and 5
				// users shows too_more_cars.
				if (trip.plan_car_num <= trip.plan_user_num) {
					startActivity(new Intent(this, PublishNextActivity.class));
				} else {
					Toast.makeText(this, R.string.too_more_cars,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.set_times:
			// Starts the four-step set_times chain at the start date.
			step = 1;
			datePickerDialog.setVibrate(true);
			datePickerDialog.setYearRange(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.YEAR) + 1);
			datePickerDialog.setCloseOnSingleTapDay(true);
			datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
			break;
		case R.id.start_time:
			showPickTime(start_time, this.getString(R.string.sel_start_time), 8,
					0);
			break;
		case R.id.end_time:
			showPickTime(end_time, this.getString(R.string.sel_end_time), 18, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Position in the set_times chain: 1 start date, 2 start time, 3 end date, 4 end time.
	 * onDateSet and onTimeSet each advance it by one.
	 */
	int step;
	Calendar calendar;
	/**
	 * Both dates begin at construction time, so d2 − d1 is about 0, below MIN_TIME, and checkInput
	 * reports times_empty until the times are set.
	 */
	Date d1 = new Date();
	Date d2 = new Date();

	void showPickTime(final TextView editText, String title, int hour, int min) {
		View timepickerview = getLayoutInflater().inflate(R.layout.timepicker,
				null);
		ScreenInfo screenInfo = new ScreenInfo(this);
		wheelMain = new WheelMain(timepickerview, true);
		wheelMain.screenheight = screenInfo.getHeight();
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// The wheel starts on today's date at the given hour and minute: 8:00 for the start and
		// 18:00 for the end.
		wheelMain.initDateTimePicker(year, month, day, hour, min);
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(timepickerview)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The field that opened the dialog decides whether d1 or d2 is
								// replaced with a new Date. The set_times chain instead changes
								// the existing objects in place.
								if (editText.getId() == R.id.start_time) {
									d1 = wheelMain.getDate();
									editText.setText(DateUtils
											.formatGMTUnixTime(d1.getTime()));
								} else {
									d2 = wheelMain.getDate();
									editText.setText(DateUtils
											.formatGMTUnixTime(d2.getTime()));
								}
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Gathers problems into one toast and returns true only when the message is empty. Each
	 * failing check from start_place on clears the builder before appending title_empty, so the
	 * toast holds at most one title_empty line. The time check appends times_empty after a
	 * newline.
	 */
	boolean checkInput() {
		StringBuilder stringBuilder = new StringBuilder();
		if (TextUtils.isEmpty(trip_title.getText().toString())) {
			stringBuilder.append(getString(R.string.title_empty));
		}
		if (TextUtils.isEmpty(start_place.getText().toString())) {
			stringBuilder.delete(0, stringBuilder.length());
			stringBuilder.append(getString(R.string.title_empty));
		}
		if (TextUtils.isEmpty(end_place.getText().toString())) {
			stringBuilder.delete(0, stringBuilder.length());
			stringBuilder.append(getString(R.string.title_empty));
		}
		if (TextUtils.isEmpty(plan_user_num.getText().toString())
				|| !TextUtils.isDigitsOnly(plan_user_num.getText().toString())) {
			stringBuilder.delete(0, stringBuilder.length());
			stringBuilder.append(getString(R.string.title_empty));
		}
		if (TextUtils.isEmpty(plan_car_num.getText().toString())
				|| !TextUtils.isDigitsOnly(plan_car_num.getText().toString())) {
			stringBuilder.delete(0, stringBuilder.length());
			stringBuilder.append(getString(R.string.title_empty));
		}
		// Example: start 08:00 and end 09:30 give 5,400,000 ms, which is below 7,200,000 and so
		// fails; an end of 10:00 passes.
		if (d2.getTime() - d1.getTime() < MIN_TIME) {
			stringBuilder.append("\n");
			stringBuilder.append(getString(R.string.times_empty));
		}
		String s = stringBuilder.toString();
		if (!TextUtils.isEmpty(s)) {
			Toast.makeText(this, stringBuilder.toString(), Toast.LENGTH_LONG)
					.show();
		}
		return TextUtils.isEmpty(s);
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
			int month, int day) {
		// Step 1 edits the start date and step 3 the end date.
		Date date = d1;
		if (step == 3) {
			date = d2;
		}
		// java.util.Date counts years from 1900 and months from 0, the same month numbering the
		// picker delivers. The time of day is cleared until onTimeSet fills it in.
		date.setYear(year - 1900);
		date.setMonth(month);
		date.setDate(day);
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		// Moves from a date step to its time step (1→2 or 3→4) before the time picker opens.
		step++;
		timePickerDialog.setVibrate(true);
		timePickerDialog.setCloseOnSingleTapMinute(false);
		timePickerDialog.show(getSupportFragmentManager(), TIMEPICKER_TAG);

	}

	@Override
	public void onTimeSet(RadialPickerLayout view,
			int hourOfDay, int minute) {
		TextView tv = (TextView) set_times.getChildAt(0);
		// Step 2 edits d1 and step 4 edits d2. The summary then shows both dates, including one
		// not yet picked.
		Date date = d1;
		if (step == 4) {
			date = d2;
		}
		date.setHours(hourOfDay);
		date.setMinutes(minute);
		date.setSeconds(0);
		tv.setText(this.getString(R.string.start_time,
				DateUtils.formatGMTUnixTime(d1.getTime()))
				+ "\n\n"
				+ getString(R.string.end_time,
						DateUtils.formatGMTUnixTime(d2.getTime())));
		// After the start time (step 2), step becomes 3 and the date picker reopens for the end
		// date. After the end time (step 4) the chain stops.
		if (step < 4) {
			step++;
			datePickerDialog.setVibrate(true);
			datePickerDialog.setYearRange(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.YEAR) + 1);
			datePickerDialog.setCloseOnSingleTapDay(true);
			datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
		}
	}
}
