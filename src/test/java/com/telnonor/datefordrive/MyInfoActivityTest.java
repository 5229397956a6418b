/*
 * Drives the profile screens against a fresh backend with alice signed in. The screens are
 * MyInfoActivity with its message red points and rows, MyInfoMoreActivity's field editing and
 * icon, CertificationsActivity's two photos, a failed save, and log out through SettingActivity.
 * infoMore waits until the first profile reply has filled Constants.USER_INFO_MORE, which later
 * waits and assertions read. image and pick answer an ACTION_GET_CONTENT request with a small PNG
 * written to a temp file.
 */
package com.telnonor.datefordrive;

import static com.telnonor.datefordrive.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrato.index.ui.AppEnterActivity;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.utils.Pref;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.NewMsgTagEntity;
import com.telnonor.http.WeiXinUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** The profile screens, editing, certification and log out, through the backend replacement. */
@RunWith(AppTestRunner.class)
public class MyInfoActivityTest {
	BackendServer server;

	@Before
	public void setUp() {
		TestSupport.resetUser();
		server = TestSupport.startBackend();
		// The openid is taken from the backend's reply rather than built here.
		TestSupport.signIn(((WeiXinUserInfo) TestSupport.call(h -> HttpProcess.get_userinfo_wx("alice", 1, h))).openid);
	}

	@After
	public void tearDown() {
		TestSupport.settle();
		server.stop();
	}

	/** MyInfoMoreActivity with its first profile fetch answered. */
	ActivityController<MyInfoMoreActivity> infoMore() {
		ActivityController<MyInfoMoreActivity> c = Robolectric.buildActivity(MyInfoMoreActivity.class).setup();
		// The profile reply fills this static, and later edits are read back through it.
		TestSupport.waitFor(() -> Constants.USER_INFO_MORE != null);
		return c;
	}

	Uri image(String name) throws Exception {
		File f = File.createTempFile(name, ".png");
		// An 8 by 8 RGB PNG is enough to serve as a picked image, and it is written with ImageIO
		// on the JVM.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
		return Uri.fromFile(f);
	}

	/** Taps the view, then answers the picker it started with a picked image. */
	void pick(Activity a, int id, String name) throws Exception {
		a.findViewById(id).performClick();
		// The tap must start a picker for a result. Its request intent is both checked and reused
		// to deliver the answer.
		Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, req.getAction());
		// RESULT_OK with the file Uri as data is what the screen reads as the picked image.
		shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(image(name)));
	}

	@Test
	public void profileShowsUserAndRedPointsAndMessageRowClearsCount() {
		// These counts are set before the screen is built, so the red points follow them: system
		// messages and sign-ups are non-zero, and trip messages stay at the default 0.
		Constants.NEW_MSG_TAG = new NewMsgTagEntity();
		Constants.NEW_MSG_TAG.sys_msg = 2;
		Constants.NEW_MSG_TAG.signup = 1;
		MyInfoActivity a = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		TestSupport.waitFor(() -> Constants.USER_INFO_MORE != null);
		assertEquals("alice", text(a, R.id.user_nicename));
		assertEquals(a.getString(R.string.null_info), text(a, R.id.car_name));
		// A red point is a left compound drawable. It is present for the two non-zero counts and
		// absent for the other.
		assertNotNull(((TextView) a.findViewById(R.id.tv_sys_msg)).getCompoundDrawables()[0]);
		assertNull(((TextView) a.findViewById(R.id.tv_trip_msg)).getCompoundDrawables()[0]);
		assertNotNull(((TextView) a.findViewById(R.id.tv_signup)).getCompoundDrawables()[0]);
		// Opening the system message row zeroes its count and passes msg_type sys.
		a.findViewById(R.id.my_msg_sys).performClick();
		assertEquals(0, Constants.NEW_MSG_TAG.sys_msg);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MyMsgActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("sys", next.getStringExtra("msg_type"));
		a.findViewById(R.id.mine_info).performClick();
		assertEquals(MyInfoMoreActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editTextFieldAndListFieldRefillFromServer() {
		MyInfoMoreActivity a = infoMore().get();
		// A text field opens a dialog holding an EditText, and the row changes only once the saved
		// value comes back.
		a.findViewById(R.id.car_name).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("Golf");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The row text is built with the car_name string resource, so the expected text is built
		// the same way.
		TestSupport.waitFor(() -> text(a, R.id.car_name).equals(a.getString(R.string.car_name, "Golf")));

		a.findViewById(R.id.user_skill).performClick();
		// A list field offers the skills array, and this picks its item 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		String skill = a.getResources().getStringArray(R.array.skills)[2];
		TestSupport.waitFor(() -> text(a, R.id.user_skill).equals(a.getString(R.string.user_skill, skill)));
	}

	@Test
	public void pickedImageBecomesIcon() throws Exception {
		MyInfoMoreActivity a = infoMore().get();
		pick(a, R.id.user_icon, "icon");
		// The upload reply sets user_icon, and the same value ends up as the signed-in user's
		// headimgurl.
		TestSupport.waitFor(() -> !Constants.USER_INFO_MORE.user_icon.isEmpty());
		assertEquals(Constants.USER_INFO_MORE.user_icon, Constants.UserInfo.headimgurl);
	}

	@Test
	public void certifyNeedsBothPhotosThenBadgeShowsAwaiting() throws Exception {
		ActivityController<MyInfoMoreActivity> more = infoMore();
		more.get().findViewById(R.id.certifications).performClick();
		Intent intent = shadowOf(more.get()).getNextStartedActivity();
		CertificationsActivity c = Robolectric.buildActivity(CertificationsActivity.class, intent).setup().get();
		pick(c, R.id.certificates_1, "driving");
		assertNotNull(((ImageView) c.findViewById(R.id.certificates_icon1)).getDrawable());
		c.findViewById(R.id.certificates_submit).performClick();
		// With only one photo chosen, submitting is refused with a toast.
		assertEquals("请选择驾驶证和行驶证照片", ShadowToast.getTextOfLatestToast());
		pick(c, R.id.certificates_2, "car");
		c.findViewById(R.id.certificates_submit).performClick();
		TestSupport.waitFor(() -> c.isFinishing());
		assertEquals("提交成功，请等待审核", ShadowToast.getTextOfLatestToast());

		// Pausing and resuming makes the profile screen fetch again, which brings the new
		// certified state.
		more.pause().resume();
		// A value of 1 is shown with the authentication_ready badge.
		TestSupport.waitFor(() -> Constants.USER_INFO_MORE.user_certified == 1);
		ImageView badge = (ImageView) more.get().findViewById(R.id.authentication);
		assertEquals(R.drawable.authentication_ready, shadowOf(badge.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void failedSaveShowsToast() {
		MyInfoMoreActivity a = infoMore().get();
		// The backend is stopped after the first fetch, so only the save fails.
		server.stop();
		a.findViewById(R.id.user_age).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("30");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> "保存信息失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logOutClearsOpenidAndNextLaunchAsksToSignIn() {
		MyInfoActivity a = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		TestSupport.waitFor(() -> Constants.USER_INFO_MORE != null);
		// On this screen edit_btn opens SettingActivity.
		a.findViewById(R.id.edit_btn).performClick();
		Activity s = Robolectric.buildActivity(SettingActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		s.findViewById(R.id.btn_exit).performClick();
		assertEquals(LoginAndRegisterActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		// Logging out also clears the in-memory openid.
		assertEquals("", Constants.UserInfo.openid);

		// This is the same stored value the sign-in tests set before launching. With no openid
		// saved, the launcher then goes to the login screen.
		Pref.putInt("showGuide", 1);
		Activity launch = Robolectric.buildActivity(AppEnterActivity.class).setup().get();
		assertEquals(LoginAndRegisterActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
	}
}
