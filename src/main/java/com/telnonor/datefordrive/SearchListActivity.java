/*
 * Lets the user search trips by typed text. The search and retry buttons show the progress dialog
 * and send the text with the user's openid through HttpProcess.search_trip_list. The reply in
 * handler replaces the adapter's list and shows the empty view when nothing came back. Tapping a
 * result opens DetailActivity, passing the TripEntity through DetailFragment's static field and
 * the row id as trip_id.
 */
package com.telnonor.datefordrive;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnonor.datefordrive.adapter.RankingAdapter;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.fragment.DetailFragment;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.TripEntity;

import java.util.ArrayList;

public class SearchListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	ImageView back_btn;
	TextView back_btn_title;
	TextView edit_btn;
	TextView search;
	Button retry;
	RankingAdapter adapter;
	ListView list;
	RelativeLayout empty;

	String openid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();

		setContentView(R.layout.search_detail_list);
		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		back_btn.setVisibility(View.GONE);

		back_btn_title = (TextView) findViewById(R.id.back_btn_title);
		back_btn_title.setOnClickListener(this);
		back_btn_title.setText(R.string.cancel);

		search = (EditText) findViewById(R.id.search);
		edit_btn = (TextView) findViewById(R.id.edit_btn);
		edit_btn.setText(R.string.search);
		edit_btn.setOnClickListener(this);

		list = (ListView) findViewById(R.id.list);
		adapter = new RankingAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		empty = (RelativeLayout) findViewById(R.id.empty);
		// The empty view starts hidden until the first reply.
		empty.setVisibility(View.GONE);

		retry = (Button) findViewById(R.id.retry);
		retry.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows whose id is 0 are ignored; other ids go to DetailActivity as trip_id.
		if (id != 0) {
			DetailFragment.tripEntity = (TripEntity) adapter.getItem(position);
			Intent intent = new Intent(this, DetailActivity.class);
			intent.putExtra("trip_id", id);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.retry:
		// Retry and the search button send the same request; HttpProcess URL-encodes the typed text.
		case R.id.edit_btn:
			mProgress.show();
			HttpProcess.search_trip_list(Constants.UserInfo.openid,
					search.getText().toString(), handler);
			break;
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
			case HttpProcess.search_trip_list:
				// Progress is dismissed first, so it closes even when the list is null. A null or
				// empty list is still handed to the adapter and turns on the empty view, e.g. zero
				// results show only the empty view.
				mProgress.dismiss();
				ArrayList<TripEntity> list = (ArrayList<TripEntity>) msg.obj;
				adapter.setList(list);
				adapter.notifyDataSetChanged();
				if (list == null || list.isEmpty()) {
					empty.setVisibility(View.VISIBLE);
				} else {
					empty.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		};
	};
	
}
