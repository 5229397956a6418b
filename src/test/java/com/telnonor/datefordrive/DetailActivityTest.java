/*
 * Tests the trip detail screen against a fresh backend replacement. Each test resets the user and
 * has alice create a trip from 北京 to 承德, then opens DetailActivity the way a trip-list row would
 * and drives sign-up, messages and the route map. open seeds the static DetailFragment.tripEntity
 * from the list and waits until the full TripInfoEntity and the message count have loaded. It also
 * keeps the expected page-view count in views. tapAndReload relies on the same static being
 * replaced after each reply. tearDown settles pending work before it stops the server.
 */
package com.telnonor.datefordrive;

import static com.telnonor.datefordrive.TestSupport.call;
import static com.telnonor.datefordrive.TestSupport.signIn;
import static com.telnonor.datefordrive.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.telnonor.datefordrive.fragment.DetailFragment;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.TripEntity;
import com.telnonor.http.TripInfoEntity;
import com.telnonor.http.TripMsgEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.BackendServer;

/** A trip's detail page, sign-up and cancel, its messages and its route map. */
@RunWith(AppTestRunner.class)
public class DetailActivityTest {
	BackendServer server;
	long tripId;
	/**
	 * Page views expected after this test's opens so far. open raises it by one and then waits
	 * until the backend reports exactly that number.
	 */
	int views;

	@Before
	public void setUp() {
		server = TestSupport.startBackend();
		TestSupport.resetUser();
		tripId = createTrip("承德");
	}

	@After
	public void tearDown() {
		TestSupport.settle();
		server.stop();
	}

	/** alice (its creator) and bob exist; the trip goes from 北京 to the given place. */
	long createTrip(String end) {
		// The second argument 0 is what these tests pass to make a user known. The trip and later
		// calls refer to each user as "wx_" plus the name.
		call(h -> HttpProcess.get_userinfo_wx("alice", 0, h));
		call(h -> HttpProcess.get_userinfo_wx("bob", 0, h));
		TripEntity t = new TripEntity();
		t.trip_creator = "wx_alice";
		t.trip_title = "周末去" + end;
		t.trip_purpose = "避暑";
		t.start_place = "北京";
		t.end_place = end;
		t.start_date = 1893456000L;
		// end_date is two days of seconds after start_date, and the detail shows it as 2天.
		// Likewise trip_km 180000 shows as 180.0公里.
		t.end_date = t.start_date + 2 * 86400;
		t.plan_car_num = 2;
		t.plan_user_num = 4;
		t.trip_km = 180000;
		return ((HttpProcess.TripResultEntity) call(h -> HttpProcess.create_trip(t, h))).trip_id;
	}

	/** Opens the trip as a row of the trip list hands it over; waits for the detail and messages to load. */
	@SuppressWarnings("unchecked")
	DetailActivity open(int action) {
		// The list row only seeds the static with the right type. The activity fetches the trip
		// named by the trip_id extra, and the wait below lasts until that fetched TripInfoEntity
		// replaces the seed.
		List<TripEntity> list = (List<TripEntity>) call(h -> HttpProcess.get_trip_list("", "0", "", h));
		DetailFragment.tripEntity = list.get(0);
		// The action extra picks the first page: tests pass 1 to land on the message page (pager
		// item 1) and 0 otherwise.
		DetailActivity a = Robolectric.buildActivity(DetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				DetailActivity.class).putExtra("trip_id", tripId).putExtra("action", action)).setup().get();
		// Both conditions are needed. The detail fetch swaps in a TripInfoEntity, and the title
		// reads 留言( only once the message count has been filled in.
		TestSupport.waitFor(() -> DetailFragment.tripEntity instanceof TripInfoEntity
				&& a.back_btn_title.getText().toString().startsWith("留言("));
		views++;
		// The wait is for the running total rather than a fixed 1, because a test may open the
		// same trip more than once.
		TestSupport.waitFor(() -> info().page_view == views);
		return a;
	}

	TripInfoEntity info() {
		return (TripInfoEntity) call(h -> HttpProcess.get_trip_info(tripId, h));
	}

	/** Taps the view and waits for the trip to be fetched again after the reply. */
	static void tapAndReload(DetailActivity a, int id) {
		// The comparison is by identity, so any new object from the refetch ends the wait, even
		// with equal content.
		Object before = DetailFragment.tripEntity;
		a.findViewById(id).performClick();
		TestSupport.waitFor(() -> DetailFragment.tripEntity != before);
	}

	@Test
	public void detailShowsTripAndAgreedSignupsAndCountsTheView() {
		call(h -> HttpProcess.get_userinfo_wx("carol", 0, h));
		// carol signs up and alice agrees with status 1, so carol becomes the single listed
		// sign-up. bob, who views the trip, has not signed up.
		call(h -> HttpProcess.signup_trip(tripId + "", "wx_alice", "wx_carol", "", h));
		call(h -> HttpProcess.update_trip_signup(tripId, "wx_alice", "wx_carol", 1, h));
		signIn("wx_bob");
		DetailActivity a = open(0);
		assertEquals("周末去承德", text(a, R.id.trip_title));
		assertEquals("避暑", text(a, R.id.trip_purpose));
		assertEquals("北京 → 承德", text(a, R.id.start_end_place));
		assertEquals("2天 · 2辆车 · 4人 · 180.0公里", text(a, R.id.trip_all_num));
		assertEquals("alice", text(a, R.id.trip_creator));
		LinearLayout signups = (LinearLayout) a.findViewById(R.id.signuped_linearlayout);
		assertEquals(1, signups.getChildCount());
		assertEquals("carol", ((TextView) signups.getChildAt(0).findViewById(R.id.signup_name)).getText());
		// bob's single open counted once.
		assertEquals(1, info().page_view);

		// The message tab switches the pager to item 1 and marks itself activated.
		a.findViewById(R.id.tab_msg).performClick();
		assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(a.findViewById(R.id.tab_msg).isActivated());
		// Tapping the creator starts a screen that gets the creator's openid as its extra.
		a.findViewById(R.id.item_user).performClick();
		assertEquals("wx_alice", shadowOf(a).getNextStartedActivity().getStringExtra("openid"));
		// On this screen edit_btn starts ShareActivity for the same trip id.
		a.findViewById(R.id.edit_btn).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(tripId, share.getLongExtra("trip_id", 0));
	}

	@Test
	public void signUpThenCancelAsAnotherUser() {
		signIn("wx_bob");
		DetailActivity a = open(0);
		assertEquals("我要报名", text(a, R.id.btn_ok));
		// The sign-up stays pending until the creator agrees, so the page still offers sign-up
		// afterwards.
		tapAndReload(a, R.id.btn_ok);
		assertEquals("报名成功，请等待发起人同意", ShadowToast.getTextOfLatestToast());
		// Not agreed yet: listed nowhere, so the button still signs up and the backend's code is told.
		tapAndReload(a, R.id.btn_ok);
		assertEquals("您已经报名了这个行程", ShadowToast.getTextOfLatestToast());
		// The creator's agreement goes straight through the backend, not through the UI.
		HttpProcess.ResultEntity agreed = (HttpProcess.ResultEntity) call(
				h -> HttpProcess.update_trip_signup(tripId, "wx_alice", "wx_bob", 1, h));
		assertTrue(agreed.ret);

		// The page is reopened to see the agreed state, and views goes to 2.
		a = open(0);
		assertEquals("取消报名", text(a, R.id.btn_ok));
		assertEquals(1, ((LinearLayout) a.findViewById(R.id.signuped_linearlayout)).getChildCount());
		// Cancelling removes the sign-up, and the refetched page shows the sign-up label and no
		// listed rows again.
		tapAndReload(a, R.id.btn_ok);
		assertEquals("已取消报名", ShadowToast.getTextOfLatestToast());
		assertEquals("我要报名", text(a, R.id.btn_ok));
		assertEquals(0, ((LinearLayout) a.findViewById(R.id.signuped_linearlayout)).getChildCount());
	}

	static void send(DetailActivity a, String text) {
		((EditText) a.findViewById(R.id.msg)).setText(text);
		a.findViewById(R.id.send).performClick();
	}

	static View row(ListView list, int i) {
		// Each call builds a fresh row with no convertView, so the result does not depend on
		// whether the list has been laid out.
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void messageIsSentAndTheCreatorSeesIt() {
		signIn("wx_bob");
		DetailActivity a = open(1);
		assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		send(a, "我也去");
		// The title count is waited on because it reads 留言(1) only after the send's reply.
		TestSupport.waitFor(() -> a.back_btn_title.getText().toString().equals("留言(1)"));
		ListView list = (ListView) a.findViewById(R.id.list_msg);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("我也去", text(row(list, 0), R.id.msg_content));
		assertEquals(1, ((List<?>) call(h -> HttpProcess.get_trip_msg_list(tripId + "", 0, h))).size());

		// When the creator reopens the trip, views goes up again, and the row shows the sender's
		// nickname.
		signIn("wx_alice");
		ListView seen = (ListView) open(1).findViewById(R.id.list_msg);
		assertEquals(1, seen.getAdapter().getCount());
		assertEquals("bob", text(row(seen, 0), R.id.msg_sender_nickname));
	}

	@Test
	public void emptyTextSendsNothingAndFailedSendShowsErrorIconAndTapResendsIt() {
		signIn("wx_bob");
		DetailActivity a = open(1);
		ListView list = (ListView) a.findViewById(R.id.list_msg);
		// The port is kept so the backend can come back at the same address the app already uses.
		int port = server.port();
		// With the backend down, the send below fails.
		server.stop();
		// Sent, the empty text would fail first and take the first row.
		send(a, "");
		send(a, "到了吗");
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("到了吗", ((TripMsgEntity) list.getAdapter().getItem(0)).msg_content);
		TextView time = (TextView) row(list, 0).findViewById(R.id.send_time);
		// A failed message has a background on its time view and no time text. A successful resend
		// reverses both.
		assertNotNull(time.getBackground());
		assertEquals("", time.getText().toString());

		// The backend back (empty, so alice, bob and the trip are made again with the same ids).
		server = BackendServer.start(port);
		// The restarted backend is empty, so createTrip rebuilds the users and the trip. The test
		// goes on only if the id comes back the same, so that tripId still matches the pending
		// message.
		assertEquals(tripId, createTrip("承德"));
		// Tapping a failed row resends it, and error_num drops to 0 once it succeeds.
		list.performItemClick(row(list, 0), 0, 0);
		TestSupport.waitFor(() -> ((TripMsgEntity) list.getAdapter().getItem(0)).error_num == 0);
		time = (TextView) row(list, 0).findViewById(R.id.send_time);
		assertNull(time.getBackground());
		assertFalse(time.getText().toString().isEmpty());
		assertEquals("留言(1)", a.back_btn_title.getText().toString());
	}

	MapActivity openMap(DetailActivity a) {
		a.findViewById(R.id.set_places_layout).performClick();
		// The map screen is built from the intent the detail screen started, so all its extras
		// come from the detail.
		return Robolectric.buildActivity(MapActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	@Test
	public void mapDrawsTheRouteWithThePlaces() {
		signIn("wx_bob");
		MapActivity m = openMap(open(0));
		BaiduMap map = ((MapView) m.findViewById(R.id.map)).getMap();
		// The route search answers asynchronously. The expected result is one route line whose
		// start and end titles are the trip's places.
		TestSupport.waitFor(() -> map.getRouteLines().size() == 1);
		assertEquals("北京", map.getRouteLines().get(0).getStarting().getTitle());
		assertEquals("承德", map.getRouteLines().get(0).getTerminal().getTitle());
		assertEquals("出发地：北京\n\n目的地：承德", text(m, R.id.set_places));
		assertFalse(m.mProgress.isShowing());
		m.back_btn_title.performClick();
		assertTrue(m.isFinishing());
	}

	@Test
	public void routeNotFoundToastsAndClosesProgress() {
		// tripId is replaced before open, so open fetches this new trip. Its page views start at
		// zero, just like views in this test.
		tripId = createTrip("火星基地");
		signIn("wx_bob");
		MapActivity m = openMap(open(0));
		// The test waits for the toast instead of the route list, because a failed search adds no
		// route.
		TestSupport.waitFor(() -> "抱歉，未匹配路线".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(m.mProgress.isShowing());
		assertTrue(((MapView) m.findViewById(R.id.map)).getMap().getRouteLines().isEmpty());
	}
}
