/*
 * Tests sharing a trip to WeChat, QQ and Weibo from ShareActivity and from PublishSuccessActivity.
 * The SDK classes in use keep what was sent in static lists (WXAPIFactory.sentReqs,
 * Tencent.shares, HttpManager.statuses), which setUp clears. setUp signs in "sharer", creates a
 * trip, stores it in the static ShareActivity.entity, and works out the URL and text a share
 * should carry. The system property "wechat.answer" chooses WeChat's reply, and tearDown clears
 * it. share() builds ShareActivity and clicks one button, then the WeChat and Weibo helpers follow
 * the Intent it started.
 */
package com.telnonor.datefordrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.HttpManager;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.Tencent;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.weibo.AccessTokenKeeper;
import com.telnonor.datefordrive.wxapi.WXEntryActivity;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.TripEntity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.BackendServer;

/** Sharing a trip from ShareActivity (opened by DetailActivity's edit_btn) to WeChat, QQ and Weibo. */
@RunWith(AppTestRunner.class)
public class ShareActivityTest {
	private BackendServer server;
	private String text;
	private String url;

	@Before
	public void setUp() {
		server = TestSupport.startBackend();
		TestSupport.resetUser();
		WXAPIFactory.sentReqs.clear();
		Tencent.shares.clear();
		HttpManager.statuses.clear();
		DDApplication app = (DDApplication) RuntimeEnvironment.getApplication();
		HttpProcess.get_userinfo_wx("sharer", 1, app.mHandler);
		// The wait ends when the application no longer reports that a login is needed.
		TestSupport.waitFor(() -> !app.needLogin());
		TripEntity trip = new TripEntity();
		trip.trip_creator = Constants.UserInfo.openid;
		trip.trip_title = "Lakes";
		trip.start_place = "A";
		trip.end_place = "B";
		trip.start_date = 1000;
		trip.end_date = 2000;
		trip.trip_id = ((HttpProcess.TripResultEntity) TestSupport.call(h -> HttpProcess.create_trip(trip, h))).trip_id;
		// Every channel is expected to send SHARE_URL followed by the trip id.
		url = ShareActivity.SHARE_URL + trip.trip_id;
		// ShareActivity reads its trip from this static field; noEntityClosesAtOnce sets it to
		// null.
		ShareActivity.entity = trip;
		text = app.getString(R.string.share_txt, "Lakes");
	}

	@After
	public void tearDown() {
		TestSupport.settle();
		System.clearProperty("wechat.answer");
		server.stop();
	}

	/** Clicks a button of ShareActivity; it closes; gives what it started. */
	private Intent share(int button) {
		Activity share = Robolectric.buildActivity(ShareActivity.class,
				new Intent().putExtra("trip_id", ShareActivity.entity.trip_id)).setup().get();
		share.findViewById(button).performClick();
		// ShareActivity finishes as soon as a button is clicked. The Intent it started is
		// returned, and it is null for QQ.
		assertTrue(share.isFinishing());
		return shadowOf(share).getNextStartedActivity();
	}

	/** WeChat's answer reaches WXEntryActivity, which toasts it and closes. */
	private SendMessageToWX.Req shareToWeChat(int button, String toast) {
		Intent answer = share(button);
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		// The first recorded request must carry the trip title, the share text and the share URL.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(0);
		assertEquals("Lakes", req.message.title);
		assertEquals(text, req.message.description);
		assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		return req;
	}

	@Test
	public void weChatSession() {
		SendMessageToWX.Req req = shareToWeChat(R.id.btn_wx, "分享成功");
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertNotNull(req.message.thumbData);
		assertTrue(new File(Constants.SHARE_IMAGE_PATH).length() > 0);
	}

	@Test
	public void weChatTimeline() {
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, shareToWeChat(R.id.btn_wx_friend, "分享成功").scene);
	}

	@Test
	public void weChatShareCancelled() {
		// Makes WeChat answer "cancel", so WXEntryActivity toasts a different text.
		System.setProperty("wechat.answer", "cancel");
		shareToWeChat(R.id.btn_wx, "分享已取消");
	}

	@Test
	public void qq() {
		// QQ starts no activity and records one share bundle holding title, summary and targetUrl.
		assertNull(share(R.id.btn_qq));
		assertEquals(1, Tencent.shares.size());
		assertEquals("Lakes", Tencent.shares.get(0).getString("title"));
		assertEquals(text, Tencent.shares.get(0).getString("summary"));
		assertEquals(url, Tencent.shares.get(0).getString("targetUrl"));
		// PublishSuccessActivity's share buttons hand QQ a listener that toasts its answer.
		PublishSuccessActivity done = Robolectric.buildActivity(PublishSuccessActivity.class,
				new Intent().putExtra("trip_id", ShareActivity.entity.trip_id)).setup().get();
		TestSupport.waitFor(() -> done.entity != null);
		done.findViewById(R.id.btn_qq).performClick();
		// The second recorded share comes from PublishSuccessActivity, and the toast shows its
		// listener's onComplete with the reply JSON.
		TestSupport.waitFor(() -> Tencent.shares.size() == 2 && ShadowToast.getTextOfLatestToast() != null);
		assertEquals("onComplete: {\"ret\":0}", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void publishSuccessShareButtonsWaitForTheTrip() {
		// Trip 999999 was never created, so the card's entity stays null. Each of the four buttons
		// must then send nothing and start nothing.
		PublishSuccessActivity done = Robolectric.buildActivity(PublishSuccessActivity.class,
				new Intent().putExtra("trip_id", 999999L)).setup().get();
		TestSupport.settle();
		for (int button : new int[] { R.id.btn_wx, R.id.btn_wx_friend, R.id.btn_wb, R.id.btn_qq }) {
			done.findViewById(button).performClick();
		}
		assertEquals(0, WXAPIFactory.sentReqs.size() + Tencent.shares.size());
		assertNull(shadowOf(done).getNextStartedActivity());
	}

	/** Opens WeiboPublishActivity as ShareActivity does; it signs in when no token is kept. */
	private WeiboPublishActivity openWeibo() {
		Intent intent = share(R.id.btn_wb);
		WeiboPublishActivity weibo = Robolectric.buildActivity(WeiboPublishActivity.class, intent).setup().get();
		// The screen signs in when no token is kept, so the test waits until the kept token is
		// valid.
		TestSupport.waitFor(() -> AccessTokenKeeper.readAccessToken(weibo).isSessionValid());
		assertEquals(text, TestSupport.text(weibo, R.id.text));
		return weibo;
	}

	private void post(WeiboPublishActivity weibo, String toast) {
		weibo.findViewById(R.id.edit_btn).performClick();
		TestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void weiboPost() throws Exception {
		WeiboPublishActivity weibo = openWeibo();
		// The counter shows 140 minus the URL and text lengths. For example, 30 characters of text
		// with a 40-character URL shows 70.
		assertEquals(String.valueOf(140 - url.length() - text.length()),
				TestSupport.text(weibo, R.id.words));
		post(weibo, "分享成功");
		assertTrue(weibo.isFinishing());
		JSONObject status = HttpManager.statuses.get(0);
		// The posted status is the text followed by the URL, with the share image attached as
		// original_pic.
		assertEquals(text + url, status.getString("text"));
		assertTrue(status.has("original_pic"));
	}

	/** The kept token expires when Weibo says; sharing with an expired one signs in again, then posts. */
	@Test
	public void weiboTokenExpiredWhileTheScreenIsOpen() {
		WeiboPublishActivity weibo = openWeibo();
		Oauth2AccessToken kept = AccessTokenKeeper.readAccessToken(weibo);
		// The kept expiry is at most 157679999000 ms from now. Setting it to one millisecond ago
		// forces the first click to sign in again without posting, and the second click posts.
		assertTrue(kept.getExpiresTime() <= System.currentTimeMillis() + 157679999000L);
		kept.setExpiresTime(System.currentTimeMillis() - 1);
		AccessTokenKeeper.writeAccessToken(weibo, kept);
		weibo.findViewById(R.id.edit_btn).performClick();
		TestSupport.waitFor(() -> AccessTokenKeeper.readAccessToken(weibo).isSessionValid());
		assertEquals(0, HttpManager.statuses.size());
		post(weibo, "分享成功");
	}

	@Test
	public void weiboDuplicate() {
		// Posting the same text twice is refused; the screen stays open and only one status is
		// recorded.
		post(openWeibo(), "分享成功");
		WeiboPublishActivity again = openWeibo();
		post(again, "不能发布重复的内容");
		assertTrue(!again.isFinishing());
		assertEquals(1, HttpManager.statuses.size());
	}

	@Test
	public void weiboTooLong() {
		WeiboPublishActivity weibo = openWeibo();
		((EditText) weibo.findViewById(R.id.text)).setText(new String(new char[141 - url.length()]).replace('\0', 'a'));
		assertEquals("-1", TestSupport.text(weibo, R.id.words));
		post(weibo, "内容超出字数限制");
		assertEquals(0, HttpManager.statuses.size());
	}

	@Test
	public void noEntityClosesAtOnce() {
		// With no entity, ShareActivity finishes during setup.
		ShareActivity.entity = null;
		assertTrue(Robolectric.buildActivity(ShareActivity.class).setup().get().isFinishing());
	}
}
