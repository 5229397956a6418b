/*
 * Robolectric tests of the launch screen AppEnterActivity. The first walks the three-page guide:
 * skip jumps to the last page, which holds the agreement and hides the dots and skip. There the
 * tick toggles the agreement, and start works only while it is accepted, then stores showGuide 1
 * and opens the login screen. The second checks that leaving the last page shows the dots and skip
 * again. The third checks that with showGuide set, the guide is skipped and the app goes to login,
 * or to MainActivity after a sign-in.
 */
package com.lorrato.index.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telnonor.datefordrive.AgreementWebView;
import com.telnonor.datefordrive.AppTestRunner;
import com.telnonor.datefordrive.LoginAndRegisterActivity;
import com.telnonor.datefordrive.MainActivity;
import com.telnonor.datefordrive.R;
import com.telnonor.datefordrive.TestSupport;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.utils.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class AppEnterActivityTest {

	@Before
	public void setUp() {
		TestSupport.resetUser();
	}

	@Test
	public void firstLaunchGuidesThroughTheAgreementToTheLoginScreen() {
		AppEnterActivity activity = Robolectric.buildActivity(AppEnterActivity.class).setup().get();
		View root = activity.findViewById(android.R.id.content);
		ViewPager pager = (ViewPager) root.findViewById(R.id.viewPager);
		LinearLayout dots = (LinearLayout) root.findViewById(R.id.guide_bottom_layer);
		View skip = root.findViewById(R.id.guide_pass_button);
		// Three guide pages with one dot each; the first dot marks the starting page.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		assertTrue(dots.getChildAt(0).isSelected());

		skip.performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(View.GONE, dots.getVisibility());
		assertEquals(View.GONE, skip.getVisibility());
		// The selected dot follows the page even while the row of dots is hidden.
		assertTrue(dots.getChildAt(2).isSelected());
		assertFalse(dots.getChildAt(0).isSelected());

		ImageView tick = (ImageView) root.findViewById(R.id.user_agreement_select);
		// The tick starts accepted, so this first tap turns it to not selected.
		tick.performClick();
		assertEquals(R.drawable.agreement_select_no, shadowOf(tick.getDrawable()).getCreatedFromResId());
		// declined: start does nothing
		root.findViewById(R.id.guide_start).performClick();
		// With the agreement declined, start opens nothing and leaves showGuide at its unsaved 0.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(0, Pref.getInt("showGuide"));
		tick.performClick();
		assertEquals(R.drawable.agreement_selected, shadowOf(tick.getDrawable()).getCreatedFromResId());

		root.findViewById(R.id.user_agreement_text).performClick();
		assertEquals(AgreementWebView.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		root.findViewById(R.id.guide_start).performClick();
		// Start with the agreement accepted records that the guide was seen; the third test relies
		// on this to skip the guide.
		assertEquals(1, Pref.getInt("showGuide"));
		assertEquals(LoginAndRegisterActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingTheAgreementPageShowsTheDotsAndSkipAgain() {
		AppEnterActivity activity = Robolectric.buildActivity(AppEnterActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		LinearLayout dots = (LinearLayout) activity.findViewById(R.id.guide_bottom_layer);
		// Goes to the last page first, so that moving back to page 1 tests the page change that
		// brings the dots and skip back.
		pager.setCurrentItem(2, false);
		pager.setCurrentItem(1, false);
		assertEquals(View.VISIBLE, dots.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.guide_pass_button).getVisibility());
		assertTrue(dots.getChildAt(1).isSelected());
		assertFalse(dots.getChildAt(2).isSelected());
	}

	@Test
	public void laterLaunchOpensLoginWithoutSavedOpenidAndMainWithIt() {
		// Marks the guide as seen, as start does on the first launch.
		Pref.putInt("showGuide", 1);
		AppEnterActivity first = Robolectric.buildActivity(AppEnterActivity.class).setup().get();
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(LoginAndRegisterActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(first.isFinishing());
		// When the guide was seen, no fragment tagged "MainGuide" is added.
		assertEquals(null, first.getSupportFragmentManager().findFragmentByTag("MainGuide"));

		TestSupport.signIn("wx_someone");
		// Clears the in-memory openid, so only what signIn left stored can send the second launch
		// to MainActivity.
		Constants.UserInfo.openid = "";
		AppEnterActivity second = Robolectric.buildActivity(AppEnterActivity.class).setup().get();
		next = shadowOf(second).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertNotEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(second.isFinishing());
	}
}
