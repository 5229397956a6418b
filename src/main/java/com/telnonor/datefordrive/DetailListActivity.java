/*
 * Lists one user's trips, either created or joined, as chosen by the intent action. HISTORY_JOINED
 * picks the joined list and title; any other action, or none, picks the created ones. The list is
 * fetched again on every onResume, so returning from a trip shows fresh data. The reply fills the
 * RankingAdapter, and a null reply adds a network toast; tapping a row hands the trip to
 * DetailActivity through DetailFragment.tripEntity.
 */
package com.telnonor.datefordrive;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonor.datefordrive.adapter.RankingAdapter;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.fragment.DetailFragment;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.TripEntity;

import java.util.ArrayList;

/**
 * Trips a user created (HISTORY_INITIATED) or joined (HISTORY_JOINED): the "openid" extra's user,
 * else the signed-in one.
 */
public class DetailListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String HISTORY_INITIATED = "telnonor.intent.action.HISTORY_INITIATED";
	public static final String HISTORY_JOINED = "telnonor.intent.action.HISTORY_JOINED";

	ImageView back_btn;
	TextView back_btn_title;
	TextView title;
	TextView edit_btn;
	ListView list;
	RankingAdapter adapter;

	String openid;
	String action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_detail_list);
		getActionBar().hide();

		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		back_btn_title = (TextView) findViewById(R.id.back_btn_title);
		back_btn_title.setText(R.string.back);
		back_btn_title.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		edit_btn = (TextView) findViewById(R.id.edit_btn);
		edit_btn.setVisibility(View.GONE);

		action = getIntent().getAction();
		openid = getIntent().getStringExtra("openid");
		// An empty or missing extra falls back to the signed-in user, so the same screen serves
		// both one's own history and another user's.
		if (TextUtils.isEmpty(openid)) {
			openid = Constants.UserInfo.openid;
		}
		title.setText(HISTORY_JOINED.equals(action) ? R.string.my_joined_drive : R.string.my_initiated_drive);

		list = (ListView) findViewById(R.id.list);
		adapter = new RankingAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setEmptyView(findViewById(R.id.empty));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The dialog is dismissed only when one of the two list replies arrives.
		mProgress.show();
		if (HISTORY_JOINED.equals(action)) {
			HttpProcess.get_parted_trip_list(openid, handler);
		} else {
			HttpProcess.get_created_trip_list(openid, handler);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A row whose adapter id is 0 does nothing; any other id is passed on as the trip_id
		// extra.
		if (id != 0) {
			// Must be set before DetailActivity starts, since its onCreate reads this field and
			// closes if it is null.
			DetailFragment.tripEntity = (TripEntity) adapter.getItem(position);
			Intent intent = new Intent(this, DetailActivity.class);
			intent.putExtra("trip_id", id);
			startActivity(intent);
		}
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

	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HttpProcess.get_created_trip_list:
			case HttpProcess.get_parted_trip_list:
				mProgress.dismiss();
				ArrayList<TripEntity> trips = (ArrayList<TripEntity>) msg.obj;
				// The adapter gets the reply as it is, null included; the toast below only adds
				// the network message.
				adapter.setList(trips);
				adapter.notifyDataSetChanged();
				if (trips == null) {
					Toast.makeText(DetailListActivity.this, R.string.not_network, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
}
