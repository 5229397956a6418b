/*
 * Robolectric tests that drive MyMsgActivity, ApplicantsActivity, DetailListActivity and
 * UserInfoActivity against a BackendServer started anew for each test. setUp leaves each test with
 * one trip owned by "creator" with room for one passenger, and one pending signup by "joiner".
 * Each test signs in as one side, builds an activity, waits through list() until its adapter has
 * filled from the backend, then clicks rows or buttons and checks the started Intent, the toast or
 * the backend's state. HttpProcess calls in the tests go through TestSupport.call, whose return
 * value the tests cast to the expected result type. tearDown settles pending work before it stops
 * the server.
 */
package com.telnonor.datefordrive;

import static com.telnonor.datefordrive.TestSupport.call;
import static com.telnonor.datefordrive.TestSupport.signIn;
import static com.telnonor.datefordrive.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonor.datefordrive.adapter.ApplicantsAdapter;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.SignInfoEntity;
import com.telnonor.http.TripEntity;
import com.telnonor.http.TripInfoEntity;
import com.telnonor.http.TripMsgEntity;
import com.telnonor.http.UserEntity;
import com.telnonor.http.WeiXinUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.Consumer;

import backend.BackendServer;

/** Messages, applicants, trip histories and other users' profiles, through the backend replacement. */
@RunWith(AppTestRunner.class)
public class MyMsgActivityTest {
	/**
	 * Shared by the helpers and tests: the server started in setUp, the two users' openids, and
	 * the id of the trip setUp creates.
	 */
	BackendServer server;
	String creator, joiner;
	long trip;

	@Before
	public void setUp() {
		server = TestSupport.startBackend();
		TestSupport.resetUser();
		creator = user("creator");
		joiner = user("joiner");
		TripEntity t = new TripEntity();
		t.trip_creator = creator;
		t.trip_title = "Coast drive";
		t.start_place = "Xiamen";
		t.end_place = "Quanzhou";
		// Dates are epoch seconds: the trip starts one hour from now and lasts two hours. For
		// example, now = 1,000,000 s gives start 1,003,600 and end 1,010,800.
		t.start_date = System.currentTimeMillis() / 1000 + 3600;
		t.end_date = t.start_date + 7200;
		// Room for one passenger, so once one applicant is accepted the trip is full;
		// refusedAcceptsGiveTheirReason depends on this.
		t.plan_user_num = 1;
		trip = ((HttpProcess.TripResultEntity) call(h -> HttpProcess.create_trip(t, h))).trip_id;
		// signup_trip takes the trip id as a string, so the long is concatenated onto an empty
		// string.
		assertTrue(((HttpProcess.ResultEntity) call(h -> HttpProcess.signup_trip("" + trip, creator, joiner, "", h))).ret);
	}

	@After
	public void tearDown() {
		TestSupport.settle();
		server.stop();
	}

	/**
	 * Returns the openid the backend gives the account. Later assertions expect the account name
	 * to come back as the nickname, for example "joiner".
	 */
	static String user(String account) {
		return ((WeiXinUserInfo) call(h -> HttpProcess.get_userinfo_wx(account, 0, h))).openid;
	}

	static ListView list(Activity a, int id) {
		ListView list = (ListView) a.findViewById(id);
		// The adapter fills asynchronously, so this waits for at least one item. populateItems
		// then creates the row views, so getChildAt(0) is not null in the callers.
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
		shadowOf(list).populateItems();
		return list;
	}

	/** Clicks row 0 and returns the activity it starts (waiting for the trip's details where the row asks for them). */
	static Intent open(Activity a, ListView list) {
		shadowOf(list).performItemClick(0);
		// Some rows start their activity only after a trip-details request, so this waits with
		// peek, which does not consume the Intent, and then takes it with get.
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	void accept(String by, Consumer<HttpProcess.ResultEntity> check) {
		// Sets joiner's signup on the trip to status 1 on behalf of `by`, and hands the raw result
		// to the caller, which asserts either success or an error code.
		check.accept((HttpProcess.ResultEntity) call(h -> HttpProcess.update_trip_signup(trip, by, joiner, 1, h)));
	}

	static <T extends Activity> ActivityController<T> build(Class<T> c, Intent intent) {
		// setup() runs the activity through create, start and resume, so its views exist and its
		// first requests have been sent.
		return Robolectric.buildActivity(c, intent).setup();
	}

	@Test
	public void systemAndTripMessagesAreListedCountedAndOpenTheTrip() {
		// A trip message from joiner plus an accepted signup: creator should see one system
		// message and one trip message, and joiner one system message.
		TripMsgEntity m = new TripMsgEntity();
		m.trip_id = trip;
		m.msg_sender = joiner;
		m.msg_content = "Room for a bike?";
		call(h -> HttpProcess.leave_trip_msg(m, h));
		accept(creator, r -> assertTrue(r.ret));
		signIn(creator);
		var sys = build(MyMsgActivity.class, new Intent().putExtra("msg_type", "sys"));
		ListView list = list(sys.get(), R.id.list_msg);
		assertEquals(1, list.getCount());
		assertTrue(text(list.getChildAt(0), R.id.msg_content).contains("joiner"));
		// The title carries the count of listed messages, 1 here, formatted into the tab string.
		assertEquals(sys.get().getString(R.string.tab_msg_sys, 1), text(sys.get(), R.id.back_btn_title));
		Intent detail = open(sys.get(), list);
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(trip, detail.getLongExtra("trip_id", 0));
		// Each controller is torn down before the next MyMsgActivity is built for another tab or
		// user.
		sys.pause().stop().destroy();

		var trips = build(MyMsgActivity.class, new Intent().putExtra("msg_type", "trip"));
		list = list(trips.get(), R.id.list_msg);
		assertEquals("Room for a bike?", text(list.getChildAt(0), R.id.msg_content));
		assertEquals(trips.get().getString(R.string.tab_msg_user, 1), text(trips.get(), R.id.back_btn_title));
		assertEquals(trip, open(trips.get(), list).getLongExtra("trip_id", 0));
		trips.pause().stop().destroy();

		signIn(joiner);
		var joined = build(MyMsgActivity.class, new Intent().putExtra("msg_type", "sys"));
		list = list(joined.get(), R.id.list_msg);
		assertEquals(1, list.getCount());
		assertTrue(text(list.getChildAt(0), R.id.msg_content).contains("Coast drive"));
		joined.pause().stop().destroy();
	}

	@Test
	public void creatorAcceptsAnApplicant() {
		// Giving joiner a car name lets the applicant row show it next to the nickname.
		UserEntity car = new UserEntity();
		car.user_login = joiner;
		car.car_name = "Jeep";
		call(h -> HttpProcess.update_user_info(car, null, null, h));
		signIn(creator);
		Activity a = build(ApplicantsActivity.class, new Intent()).get();
		ListView list = list(a, R.id.list_msg);
		View row = list.getChildAt(0);
		assertEquals("joiner", text(row, R.id.user_nicename));
		assertEquals("Jeep", text(row, R.id.car_name));
		assertEquals(a.getString(R.string.applicants, 1), text(a, R.id.back_btn_title));
		TextView button = (TextView) row.findViewById(R.id.signup_status);
		assertEquals(a.getString(R.string.applicants_ok), button.getText().toString());
		button.performClick();
		// The button text changes only when the backend's reply has been handled, so the test
		// waits for it rather than reading it at once.
		TestSupport.waitFor(() -> a.getString(R.string.applicants_done).equals(button.getText().toString()));
		// The accept reached the backend: the trip's signup list now holds joiner.
		TripInfoEntity info = (TripInfoEntity) call(h -> HttpProcess.get_trip_info(trip, h));
		assertEquals(1, info.signUpList.size());
		assertEquals(joiner, info.signUpList.get(0).user_login);
		assertEquals(trip, open(a, list).getLongExtra("trip_id", 0));
	}

	@Test
	public void acceptReplyMarksItsApplicantWhenTheRowShowsAnotherByThen() {
		// A second applicant gives the adapter two items, so one row view can be rebound from the
		// first to the second.
		String other = user("other");
		call(h -> HttpProcess.signup_trip("" + trip, creator, other, "", h));
		signIn(creator);
		Activity a = build(ApplicantsActivity.class, new Intent()).get();
		ListView list = list(a, R.id.list_msg);
		ApplicantsAdapter adapter = (ApplicantsAdapter) list.getAdapter();
		// Lays the list out at the window's size and settles, so row 0 is the view the adapter
		// later reuses.
		list.requestLayout(); // the window lays the list out at its own size
		TestSupport.settle();
		View row = list.getChildAt(0);
		TextView button = (TextView) row.findViewById(R.id.signup_status);
		button.performClick();
		// Passing row as the convert view rebinds it to position 1 before the accept reply
		// arrives. The reply then marks item 0 and leaves the reused view's button alone.
		adapter.getView(1, row, list); // scrolled: the row now shows the other applicant
		TestSupport.settle();
		assertEquals(a.getString(R.string.applicants_ok), button.getText().toString());
		assertEquals(1, ((SignInfoEntity) adapter.getItem(0)).signup_status);
		assertEquals(0, ((SignInfoEntity) adapter.getItem(1)).signup_status);
	}

	@Test
	public void applicantsTripWithoutNetworkOpensNothing() {
		signIn(creator);
		Activity a = build(ApplicantsActivity.class, new Intent()).get();
		ListView list = list(a, R.id.list_msg);
		// With the server stopped, the row's trip-details request fails, so the click must start
		// no activity.
		server.stop();
		shadowOf(list).performItemClick(0);
		TestSupport.settle();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void createdAndJoinedHistoriesOpenTheTrip() {
		accept(creator, r -> assertTrue(r.ret));
		signIn(creator);
		// The created history uses the signed-in user, while the joined history takes the user
		// from the "openid" extra. Joiner appears there once setUp's signup has been accepted.
		Activity created = build(DetailListActivity.class, new Intent(DetailListActivity.HISTORY_INITIATED)).get();
		ListView list = list(created, R.id.list);
		assertEquals("Coast drive", text(list.getChildAt(0), R.id.trip_title));
		assertEquals(trip, open(created, list).getLongExtra("trip_id", 0));
		Activity joined = build(DetailListActivity.class,
				new Intent(DetailListActivity.HISTORY_JOINED).putExtra("openid", joiner)).get();
		assertEquals(1, list(joined, R.id.list).getCount());
		assertEquals(created.getString(R.string.my_joined_drive), text(joined, R.id.title));
	}

	@Test
	public void anotherUsersProfileOpensTheirHistories() {
		signIn(joiner);
		Activity a = build(UserInfoActivity.class, new Intent().putExtra("openid", creator)).get();
		// The nickname arrives asynchronously and is formatted into the user_nicename string, so
		// the test waits for the formatted text.
		TestSupport.waitFor(() -> text(a, R.id.user_nicename).equals(a.getString(R.string.user_nicename, "creator")));
		a.findViewById(R.id.history_initiated).performClick();
		Intent created = shadowOf(a).getNextStartedActivity();
		assertEquals(creator, created.getStringExtra("openid"));
		assertEquals(1, list(build(DetailListActivity.class, created).get(), R.id.list).getCount());
		a.findViewById(R.id.history_joined).performClick();
		Intent joined = shadowOf(a).getNextStartedActivity();
		assertEquals(DetailListActivity.HISTORY_JOINED, joined.getAction());
		assertEquals(creator, joined.getStringExtra("openid"));
		a.findViewById(R.id.report).performClick();
		assertEquals(a.getString(R.string.report_ok), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.toblacklist).performClick();
		assertEquals(a.getString(R.string.toblacklist_ok), ShadowToast.getTextOfLatestToast());
	}

	/** Only the creator accepts, once, and not past plan_user_num (1 here): a refused button stays "accept". */
	@Test
	public void refusedAcceptsGiveTheirReason() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Joiner is not the trip's creator, so this accept is refused. Constants.getErrorString
		// maps the returned errcode to the message text.
		accept(joiner, r -> assertEquals("只有行程发起人可以同意报名", Constants.getErrorString(c, r.errcode)));
		accept(creator, r -> assertTrue(r.ret));
		// A second accept of the same signup is refused as already accepted.
		accept(creator, r -> assertEquals("该报名已被同意", Constants.getErrorString(c, r.errcode)));
		// The trip is now full (plan_user_num 1), so the new applicant appears first, as row 0,
		// with the "accept" button, while accepted joiner's row 1 reads "done".
		String other = user("other");
		call(h -> HttpProcess.signup_trip("" + trip, creator, other, "", h));
		signIn(creator);
		Activity a = build(ApplicantsActivity.class, new Intent()).get();
		ListView list = list(a, R.id.list_msg);
		assertEquals("other", text(list.getChildAt(0), R.id.user_nicename));
		assertEquals(a.getString(R.string.applicants_done), text(list.getChildAt(1), R.id.signup_status));
		TextView button = (TextView) list.getChildAt(0).findViewById(R.id.signup_status);
		button.performClick();
		// Reads the adapter's private field "map" by reflection. The test treats it as the
		// requests still waiting for a reply, so once it is empty the refusal has been handled.
		Field f = ApplicantsAdapter.class.getDeclaredField("map");
		f.setAccessible(true);
		Map<?, ?> pending = (Map<?, ?>) f.get(list.getAdapter());
		TestSupport.waitFor(pending::isEmpty);
		assertEquals(a.getString(R.string.applicants_ok), button.getText().toString());
		// Only joiner remains in the signup list, so the refused accept changed nothing on the
		// backend.
		assertEquals(1, ((TripInfoEntity) call(h -> HttpProcess.get_trip_info(trip, h))).signUpList.size());
	}

	@Test
	public void profileWithoutOpenidCloses() {
		signIn(joiner);
		assertTrue(build(UserInfoActivity.class, new Intent()).get().isFinishing());
		assertTrue(build(UserInfoActivity.class, new Intent().putExtra("openid", "")).get().isFinishing());
	}
}
