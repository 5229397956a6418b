/*
 * Drives each sign-in path from the launcher, each against a fresh backend: WeChat with its answer
 * activity, Weibo, and account register or login through the login screen's form. launch checks
 * that the launcher leads to the login screen and builds that screen. assertSignedIn then checks
 * the handoff to MainActivity, the saved openid, the backend's login_type, and that a new launch
 * skips login. The wechat.answer system property selects the WeChat outcome and is cleared in
 * tearDown so it cannot leak into later tests.
 */
package com.telnonor.datefordrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lorrato.index.ui.AppEnterActivity;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.config.TokenKeeper;
import com.telnonor.datefordrive.utils.Pref;
import com.telnonor.datefordrive.wxapi.WXEntryActivity;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.UserEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Each way of signing in, from the launcher to the main screen, through the stand-ins and the backend. */
@RunWith(AppTestRunner.class)
public class LoginAndRegisterActivityTest {
	private BackendServer server;

	@Before
	public void setUp() {
		server = TestSupport.startBackend();
		TestSupport.resetUser();
		// The launcher's next screen also depends on this stored value, and launch asserts that it
		// leads to the login screen.
		Pref.putInt("showGuide", 1);
	}

	@After
	public void tearDown() {
		TestSupport.settle();
		System.clearProperty("wechat.answer");
		server.stop();
	}

	/** The launcher with no saved openid opens the login screen. */
	private LoginAndRegisterActivity launch() {
		// With no openid saved, the launcher's next started activity is the login screen, and its
		// intent is reused to build that screen.
		Intent next = shadowOf(Robolectric.buildActivity(AppEnterActivity.class).setup().get()).getNextStartedActivity();
		assertEquals(LoginAndRegisterActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(LoginAndRegisterActivity.class, next).setup().get();
	}

	/** The login screen opened the main screen and closed, the openid is saved, the backend knows the user, and a
	 *  new launch goes straight to the main screen. */
	private void assertSignedIn(Activity login, String openid, String loginType) {
		// Sign-in completes asynchronously, and the login screen finishing marks the end.
		TestSupport.waitFor(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The in-memory openid is cleared first, so the assertion proves the value was read back
		// from what TokenKeeper saved.
		Constants.UserInfo.openid = "";
		TokenKeeper.readAccessToken(login);
		assertEquals(openid, Constants.UserInfo.openid);
		UserEntity user = (UserEntity) TestSupport.call(h -> HttpProcess.get_user_info(openid, h));
		assertEquals(loginType, user.login_type);
		// A second launcher now finds the saved openid and goes straight to MainActivity.
		Activity enter = Robolectric.buildActivity(AppEnterActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(enter).getNextStartedActivity().getComponent().getClassName());
	}

	private void signOut() {
		// Signing in with an empty openid acts as a sign-out, so the next launch leads to the
		// login screen again.
		TestSupport.signIn("");
	}

	@Test
	public void weChat() {
		LoginAndRegisterActivity login = launch();
		login.findViewById(R.id.btn_wx).performClick();
		// The WeChat button starts WXEntryActivity. Building it delivers the answer, and it then
		// finishes itself.
		Intent answer = shadowOf(login).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
		// WeChat openids carry a wx_ prefix and Weibo ones a wb_ prefix, while account logins use
		// the user name itself.
		assertSignedIn(login, "wx_wechat_user", "wx");
	}

	@Test
	public void weChatCancel() {
		// This is set before launch so that the answer activity reports a cancel.
		System.setProperty("wechat.answer", "cancel");
		LoginAndRegisterActivity login = launch();
		login.findViewById(R.id.btn_wx).performClick();
		Intent answer = shadowOf(login).getNextStartedActivity();
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
		assertEquals("授权已取消", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// A cancel leaves the login screen open, starts nothing and saves no openid.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", TokenKeeper.readSpByKey(login, "openid"));
	}

	@Test
	public void weibo() {
		LoginAndRegisterActivity login = launch();
		login.findViewById(R.id.btn_wb).performClick();
		// Weibo needs no answer activity here: the button alone completes the sign-in.
		assertSignedIn(login, "wb_weibo_user", "wb");
	}

	private String submit(LoginAndRegisterActivity login, int button, String name, String pass) {
		((EditText) login.findViewById(R.id.edit_username)).setText(name);
		((EditText) login.findViewById(R.id.edit_pwd)).setText(pass);
		login.findViewById(button).performClick();
		// This waits for the request's progress dialog to close. For input refused on the spot the
		// dialog never shows, so the wait ends at once.
		TestSupport.waitFor(() -> !login.mProgress.isShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void accountRegisterThenLogin() {
		LoginAndRegisterActivity login = launch();
		assertEquals("注册成功", submit(login, R.id.btn_register, "lili", "pw1"));
		assertSignedIn(login, "lili", "account");
		signOut();
		login = launch();
		// The same name and password as registered land on the same openid.
		submit(login, R.id.btn_login, "lili", "pw1");
		assertSignedIn(login, "lili", "account");
	}

	@Test
	public void accountErrors() {
		LoginAndRegisterActivity login = launch();
		// lili is registered first, then the user signs out, so the errors below come from a fresh
		// login screen.
		submit(login, R.id.btn_register, "lili", "pw1");
		signOut();
		login = launch();
		// An existing name, a wrong password and an unknown name each come back from the backend
		// as a toast.
		assertEquals("用户名已被注册", submit(login, R.id.btn_register, "lili", "pw2"));
		assertEquals("密码错误", submit(login, R.id.btn_login, "lili", "pw2"));
		assertEquals("用户名不存在", submit(login, R.id.btn_login, "nobody", "pw1"));
		// Refused at once: no progress, no request.
		assertEquals("请输入用户名和密码", submit(login, R.id.btn_login, "lili", ""));
		// A single space counts as no user name.
		assertEquals("请输入用户名和密码", submit(login, R.id.btn_register, " ", "pw1"));
		assertFalse(login.isFinishing());
		// None of these failures saved an openid.
		assertEquals("", TokenKeeper.readSpByKey(login, "openid"));
	}
}
