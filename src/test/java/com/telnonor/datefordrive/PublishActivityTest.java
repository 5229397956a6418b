/*
 * Tests the trip-publishing path against a BackendServer: PublishActivity's form and its refusals,
 * PublishNextActivity's route search and cover grid, create_trip, and the PublishSuccessActivity
 * card. setUp signs in "driver" through the application's own handler. form() fills the activity's
 * public fields directly. timed() adds start and end times through the wheel dialogs. next()
 * presses title_right and builds PublishNextActivity from the Intent it started. The static
 * PublishActivity.trip carries the route and cover data that the tests read. tearDown restores the
 * default time zone, which one test changes.
 */
package com.telnonor.datefordrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.telnonor.datefordrive.adapter.GridAdapter;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.TripEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import backend.BackendServer;

/** Publishing a trip: the form, its refusals, the route and cover screen, create_trip and the success card. */
@RunWith(AppTestRunner.class)
public class PublishActivityTest {
	private BackendServer server;

	@Before
	public void setUp() {
		server = TestSupport.startBackend();
		TestSupport.resetUser();
		DDApplication app = (DDApplication) RuntimeEnvironment.getApplication();
		// The result goes through app.mHandler, so the app itself fills Constants.UserInfo. The
		// wait ends once an openid has been stored.
		HttpProcess.get_userinfo_wx("driver", 0, app.mHandler);
		TestSupport.waitFor(() -> !Constants.UserInfo.openid.isEmpty());
	}

	@After
	public void tearDown() {
		TestSupport.settle();
		// setDefault(null) drops the zone set by
		// checkInputRefusesEmptyOrNonNumericFieldsAndShortTrips, so the JVM's own zone applies
		// again for later tests.
		TimeZone.setDefault(null);
		server.stop();
	}

	private static PublishActivity form(String title, String from, String to, String people, String cars) {
		PublishActivity a = Robolectric.buildActivity(PublishActivity.class).setup().get();
		a.trip_title.setText(title);
		a.start_place.setText(from);
		a.end_place.setText(to);
		a.plan_user_num.setText(people);
		a.plan_car_num.setText(cars);
		return a;
	}

	/** The form with today 8:00 to 18:00 set in the wheel dialogs. */
	private static PublishActivity timed(String title, String from, String to, String people, String cars) {
		PublishActivity a = form(title, from, to, people, cars);
		wheel(a.start_time, 8);
		wheel(a.end_time, 18);
		return a;
	}

	/** Sets a time in the wheel dialog of the start or end field and presses OK. */
	private static void wheel(TextView field, int hour) {
		field.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) dialog.findViewById(R.id.hour)).setValue(hour);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The field is updated from a posted callback, so the main looper is idled before the text
		// is checked. For example, hour 8 must leave the text ending in " 08:00".
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(field.getText().toString().endsWith(String.format(" %02d:00", hour)));
	}

	/** One date-then-time step pair of the datetimepicker chain, answered in its dialogs. */
	private static void pick(PublishActivity a, Calendar day, int hour) {
		// Idling first lets the date dialog fragment attach. Choosing a day then opens the time
		// dialog, whose done button completes the step. A call to set_times runs this twice: once
		// for the start and once for the end.
		shadowOf(Looper.getMainLooper()).idle();
		((DatePickerDialog) a.getSupportFragmentManager().findFragmentByTag(PublishActivity.DATEPICKER_TAG))
				.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) a.getSupportFragmentManager()
				.findFragmentByTag(PublishActivity.TIMEPICKER_TAG);
		((RadialPickerLayout) time.getView().findViewById(com.fourmob.datetimepicker.R.id.time_picker)).setTime(hour, 0);
		time.getView().findViewById(com.fourmob.datetimepicker.R.id.done_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static PublishNextActivity next(PublishActivity a) {
		a.title_right.performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(PublishNextActivity.class.getName(), intent.getComponent().getClassName());
		PublishNextActivity n = Robolectric.buildActivity(PublishNextActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> n.gridView.getAdapter() != null);
		return n;
	}

	@Test
	public void publishesTripThatThenIsListed() {
		PublishActivity a = form("长城一日游", "北京", "长城", "4", "2");
		Calendar day = Calendar.getInstance();
		// Tomorrow, so both picked times lie in the future.
		day.add(Calendar.DAY_OF_MONTH, 1);
		a.set_times.performClick();
		pick(a, day, 8);
		pick(a, day, 18);
		assertTrue(((TextView) a.set_times.getChildAt(0)).getText().toString().contains("18:00"));

		PublishNextActivity n = next(a);
		// A single route line is found, and its distance and duration are copied into the shared
		// trip.
		assertEquals(1, n.mBaidumap.getRouteLines().size());
		assertTrue(n.route.getDistance() > 0);
		assertEquals(n.route.getDistance(), PublishActivity.trip.trip_km);
		assertEquals(n.route.getDuration(), PublishActivity.trip.trip_duration);
		GridView grid = n.gridView;
		List<String> urls = ((GridAdapter) grid.getAdapter()).getData();
		assertEquals(2, urls.size());
		// Clicking cover 1 moves it to the front: trip_scene becomes urls[1] + "|" + urls[0].
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals(urls.get(1) + "|" + urls.get(0), PublishActivity.trip.trip_scene);

		// Publishing finishes both screens and starts the success card with the new trip_id.
		n.title_right.performClick();
		TestSupport.waitFor(n::isFinishing);
		assertTrue(a.isFinishing());
		Intent intent = shadowOf(n).getNextStartedActivity();
		long id = intent.getLongExtra("trip_id", 0);
		PublishSuccessActivity s = Robolectric.buildActivity(PublishSuccessActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> s.entity != null);
		assertEquals("长城一日游", TestSupport.text(s, R.id.trip_title));
		assertEquals("driver", TestSupport.text(s, R.id.trip_creator));
		assertTrue(TestSupport.text(s, R.id.start_end_place).contains("长城"));
		// The success card writes a share image to SHARE_IMAGE_PATH.
		assertTrue(new File(Constants.SHARE_IMAGE_PATH).length() > 0);
		s.findViewById(R.id.item_layout).performClick();
		assertEquals(id, shadowOf(s).getNextStartedActivity().getLongExtra("trip_id", 0));

		// The new trip is the first entry in the list for the start city, and its scene begins
		// with the chosen cover.
		List<?> list = (List<?>) TestSupport.call(h -> HttpProcess.get_trip_list(Constants.UserInfo.openid, "0", "北京", h));
		TripEntity listed = (TripEntity) list.get(0);
		assertEquals(id, listed.trip_id);
		assertTrue(listed.trip_scene.startsWith(urls.get(1)));
	}

	@Test
	public void checkInputRefusesEmptyOrNonNumericFieldsAndShortTrips() {
		// Off UTC, so the wheel fields must show the time set, not one shifted by the zone's offset.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		PublishActivity a = timed("", "北京", "长城", "4", "2");
		String empty = a.getString(R.string.title_empty);
		a.title_right.performClick();
		// An empty title and a non-numeric car count both give the same title_empty toast.
		assertEquals(empty, ShadowToast.getTextOfLatestToast());
		a.trip_title.setText("长城");
		a.plan_car_num.setText("two");
		a.title_right.performClick();
		assertEquals(empty, ShadowToast.getTextOfLatestToast());
		a.plan_car_num.setText("2");
		// Moving the end time to 9:00 against a start of 8:00 leaves a one-hour trip, which is
		// refused with the times_empty text prefixed by a newline.
		wheel(a.end_time, 9);
		a.title_right.performClick();
		assertEquals("\n" + a.getString(R.string.times_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void refusesMoreCarsThanPeople() {
		// Three cars for two people is refused, and no next screen starts.
		PublishActivity a = timed("长城", "北京", "长城", "2", "3");
		a.title_right.performClick();
		assertEquals(a.getString(R.string.too_more_cars), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void unknownPlaceHasNoRoute() {
		// No route is found to the unknown destination: a toast appears and no route lines are
		// shown.
		PublishNextActivity n = next(timed("去火星", "北京", "火星基地", "2", "1"));
		assertEquals("抱歉，未找到结果", ShadowToast.getTextOfLatestToast());
		assertEquals(0, n.mBaidumap.getRouteLines().size());
	}

	@Test
	public void publishingTheSameTripTwiceShowsTheBackendsRefusal() {
		// The first publish finishes its screen. The identical second one gets the backend's
		// refusal as a toast, and its screen stays open.
		PublishNextActivity first = next(timed("长城", "北京", "长城", "4", "2"));
		first.title_right.performClick();
		TestSupport.waitFor(first::isFinishing);
		PublishNextActivity again = next(timed("长城", "北京", "长城", "4", "2"));
		again.title_right.performClick();
		TestSupport.waitFor(() -> "这个行程已经发布过了".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!again.isFinishing());
	}
}
