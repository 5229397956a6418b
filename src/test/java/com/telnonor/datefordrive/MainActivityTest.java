/*
 * Tests the main screen's trip list against a fresh backend. setUp makes bob and alice known,
 * signs in alice and stores 杭州 as the chosen city. Each test creates trips with trip, launches
 * MainActivity with launch and reads rows laid out by row. tearDown first lets pending replies run
 * and then destroys any controller a test left in main. The cases cover row contents and day
 * counts, likes and their memory across launches, replies that reach a recycled row or a destroyed
 * screen, city change, search and a stopped backend.
 */
package com.telnonor.datefordrive;

import static com.telnonor.datefordrive.TestSupport.call;
import static com.telnonor.datefordrive.TestSupport.settle;
import static com.telnonor.datefordrive.TestSupport.signIn;
import static com.telnonor.datefordrive.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonor.citylist.CityListActivity;
import com.telnonor.datefordrive.adapter.RankingAdapter;
import com.telnonor.datefordrive.config.TokenKeeper;
import com.telnonor.datefordrive.fragment.RankingFragment;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.TripEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import backend.BackendServer;

/** The main screen: the trip list of the city, likes, city change and search. */
@RunWith(AppTestRunner.class)
public class MainActivityTest {
	BackendServer server;
	ActivityController<MainActivity> main;
	/**
	 * Seconds, the same unit as the trip dates sent to the backend.
	 */
	long now = System.currentTimeMillis() / 1000;
	/**
	 * Creator of the trips made by trip. A test can switch it between calls.
	 */
	String creator = "wx_bob";

	long trip(String title, String from, String to, long start, long seconds) {
		TripEntity t = new TripEntity();
		t.trip_creator = creator;
		t.trip_title = title;
		t.start_place = from;
		t.end_place = to;
		t.start_date = start;
		t.end_date = start + seconds;
		t.trip_km = 12345;
		t.plan_car_num = 2;
		t.plan_user_num = 5;
		return ((HttpProcess.TripResultEntity) call(h -> HttpProcess.create_trip(t, h))).trip_id;
	}

	@Before
	public void setUp() {
		server = TestSupport.startBackend();
		TestSupport.resetUser();
		call(h -> HttpProcess.get_userinfo_wx("bob", 0, h));
		call(h -> HttpProcess.get_userinfo_wx("alice", 0, h));
		signIn("wx_alice");
		TokenKeeper.writeSpByKey(RuntimeEnvironment.getApplication(), TokenKeeper.KEY_LOCATION_MANUAL, "杭州");
	}

	@After
	public void tearDown() {
		settle();
		if (main != null) {
			main.pause().stop().destroy();
		}
		server.stop();
	}

	MainActivity launch() {
		// setup runs the activity through create, start and resume. settle then lets the list
		// request and its reply finish before callers read the screen.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		return main.get();
	}

	/** The shown row of an item (0 = the first trip). */
	static View row(ListView list, int item) {
		// The list is measured and laid out by hand at 480 by 4000 so that its child views exist.
		// Header views come first, so item 0 is the child at getHeaderViewsCount().
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(item + list.getHeaderViewsCount());
	}

	static int icon(TextView likes) {
		// Returns the resource id of the left compound drawable, which tells the liked icon from
		// the plain one.
		return shadowOf(likes.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	@Test
	public void listShowsTheCitysTripsWithDaysAndEndedBadge() {
		// alice creates a trip from 北京 and bob signs up to it. The trip lies outside the chosen
		// city, so the list must leave it out.
		creator = "wx_alice";
		long own = trip("北京一日游", "北京", "天津", now + 86400, 86400);
		call(h -> HttpProcess.signup_trip(String.valueOf(own), "wx_alice", "wx_bob", "", h));
		creator = "wx_bob";
		// This trip started three days ago and lasted 90000 seconds, so it has ended and reads 2天.
		trip("千岛湖两日", "杭州", "千岛湖", now - 3 * 86400, 90000);
		// 86460 seconds is one minute over a day and is expected to read 1天.
		trip("西湖 骑行", "杭州", "西湖", now + 86400, 86460);
		MainActivity a = launch();
		ListView list = (ListView) a.findViewById(R.id.list);
		// Only the two 杭州 trips are listed once header rows are subtracted, and the future trip
		// comes first.
		assertEquals(2, list.getCount() - list.getHeaderViewsCount());
		assertEquals("杭州", text(a.getWindow().getDecorView(), R.id.back_btn_title));
		assertFalse(a.mProgress.isShowing());
		assertEquals(R.drawable.icon_mine_h, shadowOf(a.findViewById(R.id.edit_btn).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, a.findViewById(R.id.person_info).getVisibility());
		View future = row(list, 0), ended = row(list, 1);
		assertEquals("西湖 骑行", text(future, R.id.trip_title));
		assertEquals("bob", text(future, R.id.trip_creator));
		assertEquals("杭州 → 西湖", text(future, R.id.start_end_place));
		// With trip_km 12345 the distance begins with 12. Its exact format is not checked here.
		assertTrue(text(future, R.id.trip_all_num).startsWith("1天 · 2辆车 · 5人 · 12"));
		assertEquals(View.GONE, future.findViewById(R.id.activity_ends).getVisibility());
		assertEquals("千岛湖两日", text(ended, R.id.trip_title));
		assertTrue(text(ended, R.id.trip_all_num).startsWith("2天"));
		assertEquals(View.VISIBLE, ended.findViewById(R.id.activity_ends).getVisibility());
		assertEquals("0", text(ended, R.id.thumbs_up));

		// Each view is tapped in turn and must start the screen at the same index in screens.
		View[] opens = { a.findViewById(R.id.add_new), a.findViewById(R.id.edit_btn), a.findViewById(R.id.person_info),
				future.findViewById(R.id.item_user), future.findViewById(R.id.trip_msg_num) };
		Class<?>[] screens = { PublishActivity.class, MyInfoActivity.class, MyInfoMoreActivity.class,
				UserInfoActivity.class, DetailActivity.class };
		for (int i = 0; i < opens.length; i++) {
			opens[i].performClick();
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		// Item clicks take list positions, which count header views too.
		list.performItemClick(future, 1, list.getItemIdAtPosition(1));
		assertEquals(DetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void likeCountsOnceAndIsRemembered() {
		long id = trip("千岛湖两日", "杭州", "千岛湖", now + 86400, 90000);
		MainActivity a = launch();
		TextView likes = (TextView) row((ListView) a.findViewById(R.id.list), 0).findViewById(R.id.thumbs_up);
		likes.performClick();
		// The like is sent, and settle lets its reply update the row.
		settle();
		assertEquals("1", likes.getText().toString());
		assertEquals(R.drawable.icon_counting_zan_pressed, icon(likes));
		// The like is remembered by trip id, and the row drops its click listener so the trip
		// cannot be liked again.
		assertTrue(a.getDDApplication().is_user_thumbs(String.valueOf(id)));
		assertFalse(likes.hasOnClickListeners());

		// a new launch shows it liked again
		main.pause().stop().destroy();
		a = launch();
		likes = (TextView) row((ListView) a.findViewById(R.id.list), 0).findViewById(R.id.thumbs_up);
		// After a relaunch the row shows the count and the liked state again.
		assertEquals("1", likes.getText().toString());
		assertFalse(likes.hasOnClickListeners());
	}

	@Test
	public void likeReplyCountsForItsTripWhenTheRowShowsAnotherByThen() {
		trip("千岛湖两日", "杭州", "千岛湖", now + 86400, 90000);
		trip("西湖 骑行", "杭州", "西湖", now + 86400, 90000);
		MainActivity a = launch();
		ListView list = (ListView) a.findViewById(R.id.list);
		RankingAdapter adapter = (RankingAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The row is taken without row(), so no new layout pass rebinds it before the tap.
		View row = list.getChildAt(list.getHeaderViewsCount()); // as the window laid it out
		TextView likes = (TextView) row.findViewById(R.id.thumbs_up);
		likes.performClick();
		// Rebinding the same view to item 1 mimics a scroll before the like reply arrives.
		adapter.getView(1, row, list); // scrolled: the row now shows the other trip
		settle();
		TripEntity liked = (TripEntity) adapter.getItem(0), other = (TripEntity) adapter.getItem(1);
		// The reply must be applied to the liked trip by its item, not by the row. The row now
		// shows the other trip, with 0 likes and the plain icon.
		assertEquals(1, liked.thumbs_up);
		assertTrue(a.getDDApplication().is_user_thumbs(String.valueOf(liked.trip_id)));
		assertEquals(0, other.thumbs_up);
		assertFalse(a.getDDApplication().is_user_thumbs(String.valueOf(other.trip_id)));
		assertEquals("0", likes.getText().toString());
		assertEquals(R.drawable.icon_counting_zan, icon(likes));
	}

	@Test
	public void repliesReachingTheListAfterTheScreenIsLeftAreDropped() throws Exception {
		trip("千岛湖两日", "杭州", "千岛湖", now + 86400, 90000);
		launch();
		// The controller is destroyed and cleared so tearDown does not destroy it a second time.
		main.pause().stop().destroy();
		main = null;
		// The fragment's private handler is read by reflection through the static
		// RankingFragment.fragment, which is still set after the screen is gone.
		Field field = RankingFragment.class.getDeclaredField("handler");
		field.setAccessible(true);
		Handler late = (Handler) field.get(RankingFragment.fragment);
		// Replies to these requests reach the handler of the destroyed screen while settle runs.
		// The test fails if handling them throws.
		HttpProcess.get_user_info("wx_alice", late);
		HttpProcess.get_trip_list("wx_alice", "", "杭州", late);
		settle();
		assertNull(RankingFragment.fragment.getActivity());
	}

	@Test
	public void cityWithASpaceListsItsTrips() {
		// A city name with a space must reach the backend and match as a whole, and the 杭州 trip
		// must not appear.
		trip("海边公路", "Santa Cruz", "Monterey", now + 86400, 90000);
		trip("千岛湖两日", "杭州", "千岛湖", now + 86400, 90000);
		TokenKeeper.writeSpByKey(RuntimeEnvironment.getApplication(), TokenKeeper.KEY_LOCATION_MANUAL, "Santa Cruz");
		MainActivity a = launch();
		ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals(1, list.getCount() - list.getHeaderViewsCount());
		assertEquals("海边公路", text(row(list, 0), R.id.trip_title));
	}

	@Test
	public void likesOfEarlierSessionsShowAndASecondLikeIsRefused() {
		long earlier = trip("千岛湖两日", "杭州", "千岛湖", now + 86400, 90000);
		long other = trip("西湖 骑行", "杭州", "西湖", now + 86400, 90000);
		// alice likes the earlier trip through the backend before launch, as in an earlier
		// session.
		call(h -> HttpProcess.thumbs_trip("wx_alice", earlier, h));
		MainActivity a = launch();
		ListView list = (ListView) a.findViewById(R.id.list);
		// The newer trip is row 0 and the earlier, liked one is row 1.
		TextView liked = (TextView) row(list, 1).findViewById(R.id.thumbs_up);
		assertEquals("1", liked.getText().toString());
		assertEquals(R.drawable.icon_counting_zan_pressed, icon(liked));
		assertFalse(liked.hasOnClickListeners());

		// liked meanwhile on another device: the server refuses the second like and the count stays
		call(h -> HttpProcess.thumbs_trip("wx_alice", other, h));
		TextView likes = (TextView) row(list, 0).findViewById(R.id.thumbs_up);
		likes.performClick();
		settle();
		// The refused like leaves a count of 0, the plain icon and no remembered like.
		assertEquals("0", likes.getText().toString());
		assertEquals(R.drawable.icon_counting_zan, icon(likes));
		assertFalse(a.getDDApplication().is_user_thumbs(String.valueOf(other)));
	}

	@Test
	public void cityChangeReloadsAndIsKeptOnANewLaunch() {
		trip("千岛湖两日", "杭州", "千岛湖", now + 86400, 90000);
		trip("外滩夜游", "上海", "外滩", now + 86400, 90000);
		MainActivity a = launch();
		a.findViewById(R.id.back_btn).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(CityListActivity.class.getName(), pick.getComponent().getClassName());
		// The main screen is stopped while the city list is in front and is restarted afterwards,
		// as when returning from it.
		main.pause().stop();
		CityListActivity cities = Robolectric.buildActivity(CityListActivity.class, pick).setup().get();
		ListView names = (ListView) cities.findViewById(R.id.list);
		// Position 1 of the city list is expected to be 上海, as the assertions below show.
		names.performItemClick(null, 1, 1);
		assertTrue(cities.isFinishing());
		// Returning to the screen reloads the list for the new city.
		main.restart().start().resume();
		settle();
		ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals("上海", text(a.getWindow().getDecorView(), R.id.back_btn_title));
		assertEquals("外滩夜游", text(row(list, 0), R.id.trip_title));
		assertEquals(1, list.getCount() - list.getHeaderViewsCount());

		main.pause().stop().destroy();
		// The chosen city outlives resetUser and a new launch.
		TestSupport.resetUser();
		a = launch();
		list = (ListView) a.findViewById(R.id.list);
		assertEquals("上海", text(a.getWindow().getDecorView(), R.id.back_btn_title));
		assertEquals("外滩夜游", text(row(list, 0), R.id.trip_title));
	}

	@Test
	public void searchFindsChineseWordsWithASpaceElseShowsEmptyAndRetry() {
		trip("西湖 骑行", "杭州", "西湖", now + 86400, 90000);
		trip("外滩夜游", "上海", "外滩", now + 86400, 90000);
		MainActivity a = launch();
		a.findViewById(R.id.search_layout).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchListActivity.class.getName(), open.getComponent().getClassName());
		SearchListActivity s = Robolectric.buildActivity(SearchListActivity.class, open).setup().get();
		ListView list = (ListView) s.findViewById(R.id.list);
		((TextView) s.findViewById(R.id.search)).setText("西湖 骑行");
		s.findViewById(R.id.edit_btn).performClick();
		settle();
		assertEquals(1, list.getCount());
		assertEquals("西湖 骑行", text(row(list, 0), R.id.trip_title));
		assertEquals(View.GONE, s.findViewById(R.id.empty).getVisibility());
		assertFalse(s.mProgress.isShowing());
		list.performItemClick(row(list, 0), 0, list.getItemIdAtPosition(0));
		assertEquals(DetailActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

		((TextView) s.findViewById(R.id.search)).setText("黄山 徒步");
		s.findViewById(R.id.edit_btn).performClick();
		settle();
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, s.findViewById(R.id.empty).getVisibility());
		((TextView) s.findViewById(R.id.search)).setText("外滩");
		// retry runs the search again with the current text.
		s.findViewById(R.id.retry).performClick();
		settle();
		assertEquals(1, list.getCount());
		assertEquals(View.GONE, s.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void noNetworkShowsToastAndClosesProgress() {
		// The backend is stopped before launch so the list request fails.
		server.stop();
		MainActivity a = launch();
		assertEquals(a.getString(R.string.not_network), ShadowToast.getTextOfLatestToast());
		assertFalse(a.mProgress.isShowing());
	}
}
