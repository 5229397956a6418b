/*
 * Shows one message list inside a single-page ViewPager. The "msg_type" extra picks the list:
 * "sys" loads MyMsgFragment.newInstance(0), "trip" loads newInstance(1), and the back button's
 * label names the chosen list. The tab bar and edit button are hidden, and both back controls
 * close the screen.
 */
package com.telnonor.datefordrive;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonor.datefordrive.fragment.MyMsgFragment;

public class MyMsgActivity extends BaseActivity implements View.OnClickListener {

	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	TextView edit_btn;
	Button tab_detail;
	Button tab_msg;
	TextView back_btn_title;
	ImageView back_btn;
	TextView title;

	/**
	 * Read once in onCreate from the launching intent, before initView builds the pager that uses
	 * it.
	 */
	String msg_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_new);
		getActionBar().hide();
		this.msg_type = this.getIntent().getStringExtra("msg_type");
		initView();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// Titles appear on the back button's label, because the action bar is hidden and the title
		// view is blanked.
		back_btn_title.setText(title);
	}

	private void initView() {
		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setOffscreenPageLimit(4);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						if (position == 0) {
							tab_detail.setActivated(true);
							tab_msg.setActivated(false);
						} else {
							tab_detail.setActivated(false);
							tab_msg.setActivated(true);
						}
					}
				});
		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		back_btn_title = (TextView) findViewById(R.id.back_btn_title);
		back_btn_title.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		title.setText("");
		edit_btn = (TextView) findViewById(R.id.edit_btn);
		edit_btn.setVisibility(View.GONE);
		// The tab bar is hidden because the pager holds only one page.
		findViewById(R.id.tab_layout).setVisibility(View.GONE);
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
			MyMsgFragment fragment = null;
			// A msg_type other than "sys" or "trip", including a missing extra, leaves fragment
			// null.
			if ("sys".equals(msg_type)) {
				back_btn_title.setText(R.string.tab_msg_sys0);
				fragment = MyMsgFragment.newInstance(0);
			} else if ("trip".equals(msg_type)) {
				back_btn_title.setText(R.string.tab_msg_user0);
				fragment = MyMsgFragment.newInstance(1);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// A fixed single page, so getItem is asked only for position 0.
			return 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}
	}
}
