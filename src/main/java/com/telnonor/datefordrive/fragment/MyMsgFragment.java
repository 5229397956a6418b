/*
 * Lists the current user's messages, either system push messages or trip messages, depending on
 * the section number. This file uses the same layout as the trip chat, but hides the input row so
 * the list is read-only. Tapping a row fetches that trip's info. The reply stores the trip in
 * DetailFragment.tripEntity and opens DetailActivity. While a fetch for an id is pending, further
 * taps on the same id are ignored.
 */
package com.telnonor.datefordrive.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.telnonor.datefordrive.BaseActivity;
import com.telnonor.datefordrive.DetailActivity;
import com.telnonor.datefordrive.R;
import com.telnonor.datefordrive.adapter.MsgAdapter;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.PushMsgEntity;
import com.telnonor.http.TripInfoEntity;
import com.telnonor.http.TripMsgEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class MyMsgFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static MyMsgFragment fragment = new MyMsgFragment();

	private static final String ARG_SECTION_NUMBER = "section_number";

	int msg_type;
	/**
	 * Every call sets msg_type on the single shared instance, so the most recent call decides
	 * which list is loaded.
	 */
	public static MyMsgFragment newInstance(int sectionNumber) {
		if (fragment == null) {
			fragment = new MyMsgFragment();
		}
		fragment.msg_type = sectionNumber;
		return fragment;
	}

	ListView listView;
	MsgAdapter adapter;

	EditText msg;
	Button send;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_msg, container, false);

		listView = (ListView)rootView.findViewById(R.id.list_msg);
		listView.setAdapter(adapter = new MsgAdapter((BaseActivity)getActivity()));
		listView.setOnItemClickListener(this);

		msg = (EditText)rootView.findViewById(R.id.msg);
		send = (Button)rootView.findViewById(R.id.send);
		// The whole input row is hidden, so msg and send are never shown.
		rootView.findViewById(R.id.msg_layout).setVisibility(View.GONE);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Type 0 loads system push messages and type 1 loads user trip messages. Any other value
		// sends no request.
		if (msg_type == 0) {
			HttpProcess.get_user_push_msg_list(Constants.UserInfo.openid, handler);
		} else if (msg_type == 1) {
			HttpProcess.get_user_msg_list(Constants.UserInfo.openid, handler);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	/**
	 * Holds the ids of trips whose info request is still pending. Only the keys are used.
	 */
	private HashMap itemClickMap = new HashMap();

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// An id of 0 or less opens nothing. Each id already in the map means a fetch is pending,
		// so no second request is sent.
		if (id>0 && !itemClickMap.containsKey(id)) {
			itemClickMap.put(id, null);
			HttpProcess.get_trip_info(id, handler );
		}
	}


	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if(msg.obj != null && getActivity()!=null) {
				ArrayList<TripMsgEntity> list;
				ArrayList<PushMsgEntity> list2;
				switch (msg.what) {
					case HttpProcess.get_user_msg_list:
						list = (ArrayList<TripMsgEntity>)msg.obj;
						getActivity().setTitle(getActivity().getString(R.string.tab_msg_user, list.size()));
						adapter.setList(list, 1);
						adapter.notifyDataSetChanged();
						break;
					case HttpProcess.get_trip_info:
						TripInfoEntity tripInfo = (TripInfoEntity)msg.obj;
						//start detail
						DetailFragment.tripEntity = tripInfo;
						Intent intent = new Intent( getActivity(), DetailActivity.class);
						intent.putExtra("trip_id", tripInfo.trip_id);
						startActivity(intent);
						// The key is removed as a Long, matching the boxed long stored in
						// onItemClick, so the same trip can be opened again.
						itemClickMap.remove(Long.valueOf(tripInfo.trip_id));
						break;
					case HttpProcess.get_user_push_msg_list://系统消息
						list2 = (ArrayList<PushMsgEntity>)msg.obj;
						getActivity().setTitle(getActivity().getString(R.string.tab_msg_sys, list2.size()));
						// Push rows are given to the adapter with mode 0, while the trip message
						// lists use mode 1.
						adapter.setList(list2, 0);
						adapter.notifyDataSetChanged();
						break;

				}
			}
		};
	};


}
