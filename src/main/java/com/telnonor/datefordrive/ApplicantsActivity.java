/*
 * Shows ApplicantsFragment as the only page of a ViewPager in the shared detail layout, with the
 * tab bar hidden. The header's back label doubles as the title: setTitle is overridden so any
 * title set on the activity is also written into back_btn_title, which starts as the applicants
 * string formatted with 0.
 */
package com.telnonor.datefordrive;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonor.datefordrive.fragment.ApplicantsFragment;

/**
 * The sign-ups for the user's trips, in ApplicantsFragment. Built as MyMsgActivity is: a one-page
 * pager without the tab bar; the fragment's setTitle shows in back_btn_title.
 */
public class ApplicantsActivity extends BaseActivity implements View.OnClickListener {

	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	TextView edit_btn;
	TextView back_btn_title;
	ImageView back_btn;
	TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_new);
		getActionBar().hide();
		initView();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// The view is only found in initView, so a call before it only sets the window title
		// instead of failing on a null view.
		if (back_btn_title != null) {
			back_btn_title.setText(title);
		}
	}

	private void initView() {
		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		back_btn_title = (TextView) findViewById(R.id.back_btn_title);
		// Starts with a count of 0; any later setTitle call replaces this text.
		back_btn_title.setText(getString(R.string.applicants, 0));
		back_btn_title.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		title.setText("");
		edit_btn = (TextView) findViewById(R.id.edit_btn);
		edit_btn.setVisibility(View.GONE);
		findViewById(R.id.tab_layout).setVisibility(View.GONE);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_title:
		case R.id.back_btn:
			finish();
			break;
		default:
			break;
		}
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return new ApplicantsFragment();
		}

		@Override
		public int getCount() {
			// A single page, so there is nothing to swipe to and the hidden tab bar has nothing to
			// switch.
			return 1;
		}
	}
}
