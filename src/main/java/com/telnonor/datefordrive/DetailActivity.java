/*
 * Shows a trip's detail and its messages as two ViewPager pages, with two tab buttons kept in step
 * both ways: a tab click moves the pager, and a page change flips which button is activated. The
 * trip is handed over through the static DetailFragment.tripEntity, which this screen copies into
 * entity and writes back on every resume. That way the fragments read the right trip after another
 * detail screen has replaced the static. The share button passes the same trip to ShareActivity
 * through its static field, plus the id extra.
 */
package com.telnonor.datefordrive;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonor.datefordrive.config.ConstantKeys;
import com.telnonor.datefordrive.fragment.DetailFragment;
import com.telnonor.datefordrive.fragment.MsgFragment;
import com.telnonor.http.TripEntity;

/**
 * One trip: its detail page and its messages page. The trip comes in DetailFragment.tripEntity,
 * its id in the "trip_id" extra; "action" 1 opens on the messages page.
 */
public class DetailActivity extends BaseActivity implements View.OnClickListener {

	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	TextView edit_btn;
	Button tab_detail;
	Button tab_msg;
	TextView back_btn_title;
	ImageView back_btn;
	TextView title;

	long trip_id;
	/** The trip this screen shows; DetailFragment.tripEntity is set back to it on resume. */
	TripEntity entity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_new);
		getActionBar().hide();
		// Without a trip in the static field there is nothing to show, so the screen closes before
		// any view is set up.
		entity = DetailFragment.tripEntity;
		if (entity == null) {
			finish();
			return;
		}
		// The id falls back to the entity's own trip_id when the extra is missing.
		trip_id = getIntent().getLongExtra(ConstantKeys.KEY_TRIP_ID, entity.trip_id);
		initView();
		// Runs after initView because the pager is only created there.
		if (getIntent().getIntExtra("action", 0) == 1) {
			mViewPager.setCurrentItem(1);
		}
	}

	@Override
	protected void onResume() {
		// Another trip's detail may have been opened over this one.
		if (entity != null) {
			// Set before super.onResume, so the static already holds this trip when the fragments
			// resume.
			DetailFragment.tripEntity = entity;
		}
		super.onResume();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (back_btn_title != null) {
			back_btn_title.setText(title);
		}
	}

	private void initView() {
		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		back_btn_title = (TextView) findViewById(R.id.back_btn_title);
		back_btn_title.setText(R.string.back);
		back_btn_title.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		title.setText("");
		edit_btn = (TextView) findViewById(R.id.edit_btn);
		edit_btn.setVisibility(View.VISIBLE);
		edit_btn.setText(R.string.share);
		edit_btn.setOnClickListener(this);
		tab_detail = (Button) findViewById(R.id.tab_detail);
		tab_detail.setOnClickListener(this);
		// Page 0 is shown first, so the detail tab starts activated.
		tab_detail.setActivated(true);
		tab_msg = (Button) findViewById(R.id.tab_msg);
		tab_msg.setOnClickListener(this);
		tab_msg.setActivated(false);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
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
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_title:
		case R.id.back_btn:
			finish();
			break;
		case R.id.tab_detail:
			mViewPager.setCurrentItem(0);
			break;
		case R.id.tab_msg:
			mViewPager.setCurrentItem(1);
			break;
		case R.id.edit_btn:
			ShareActivity.entity = entity;
			startActivity(new Intent(this, ShareActivity.class).putExtra("trip_id", trip_id));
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
			// Position 0 is the detail page and any other position the messages page; getCount
			// limits positions to 0 and 1.
			if (position == 0) {
				return new DetailFragment();
			}
			return new MsgFragment();
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
}
