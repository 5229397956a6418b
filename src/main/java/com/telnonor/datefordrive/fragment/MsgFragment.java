/*
 * Shows the chat messages of one trip and lets the user post new ones or resend failed ones. The
 * trip comes from the static DetailFragment.tripEntity, which must be set before this fragment
 * resumes. Each network call returns through the shared handler: a list reply replaces the
 * adapter's rows and sets the title count, and a send reply either reloads the list or adds the
 * message locally as failed. A failed row is resent when tapped.
 */
package com.telnonor.datefordrive.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.telnonor.datefordrive.BaseActivity;
import com.telnonor.datefordrive.R;
import com.telnonor.datefordrive.adapter.MsgAdapter;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.TripMsgEntity;

import java.util.ArrayList;

public class MsgFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Message code that the handler treats as a list reply, but it first jumps to the last row.
	 */
	public static final int scroll_list = -1;

	/**
	 * newInstance returns this one shared instance, so each onCreateView replaces its view and
	 * adapter fields.
	 */
	private static MsgFragment fragment = new MsgFragment();
	public static MsgFragment newInstance(int sectionNumber) {
		if (fragment == null) {
			fragment = new MsgFragment();
		}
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
		msg.setOnClickListener(this);
		send = (Button)rootView.findViewById(R.id.send);
		send.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The second argument is 0 here but 1 in the reload after a successful send. A null
		// DetailFragment.tripEntity would throw here.
		HttpProcess.get_trip_msg_list(DetailFragment.tripEntity.trip_id +"", 0, handler );
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.msg:
				// Tapping the input box jumps to the newest message, the last adapter row.
				listView.setSelection(adapter.getCount()-1);
				break;
			case R.id.send://写消息
				String s = msg.getText().toString();
				// The box is cleared even when nothing is sent. Only a zero-length string is
				// skipped.
				msg.setText("");
				if (!TextUtils.isEmpty(s)) {
					TripMsgEntity tripMsg = new TripMsgEntity();
					tripMsg.trip_id = DetailFragment.tripEntity.trip_id;
					tripMsg.msg_content = s;
					tripMsg.msg_sender = Constants.UserInfo.openid;
					tripMsg.msg_sender_icon = Constants.UserInfo.headimgurl;
					tripMsg.msg_sender_nicename = Constants.UserInfo.nickname;
					// Whole seconds: milliseconds divided by 1000 and truncated, so 1500 ms
					// becomes 1.
					tripMsg.send_time = System.currentTimeMillis()/1000;

					HttpProcess.leave_trip_msg(tripMsg, handler);

				}
				break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
		//resend a message that failed to send
		TripMsgEntity tripMsg = (TripMsgEntity)adapter.getItem(i);
		// Only rows that were marked failed in the handler have error_num above 0 and can be
		// resent.
		if (tripMsg != null && tripMsg.error_num>0) {
			HttpProcess.leave_trip_msg(tripMsg, handler);
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Replies with no payload, or that arrive after the fragment has left its activity,
			// are dropped.
			if(msg.obj != null && getActivity()!=null) {
				ArrayList<TripMsgEntity> list;
				switch (msg.what) {
					case scroll_list:
						listView.setSelection(adapter.getCount()-1);
						//falls through to refresh the list
					case HttpProcess.get_trip_msg_list:
						list = (ArrayList<TripMsgEntity>)msg.obj;
						getActivity().setTitle(getActivity().getString(R.string.tab_msg_2, list.size()));
						adapter.setList(list, 1);
						adapter.notifyDataSetChanged();
						break;
					case HttpProcess.leave_trip_msg:
						HttpProcess.TripMsgResultEntity resultEntity = (HttpProcess.TripMsgResultEntity)msg.obj;
						// On success the list is fetched again rather than patched locally.
						if (resultEntity.errcode == 0) {
							HttpProcess.get_trip_msg_list(DetailFragment.tripEntity.trip_id +"", 1, handler  );
						} else if (resultEntity.entity.error_num == 0){
							TripMsgEntity tripMsgEntity = resultEntity.entity;
							list = adapter.getList();
							if (list == null) {
								list = new ArrayList<TripMsgEntity>();
							}
							// Raising error_num to 1 makes the row count as failed, so a tap on it
							// in onItemClick resends it.
							tripMsgEntity.error_num += 1;
							list.add(tripMsgEntity);
							adapter.setList(list, 1);
							adapter.notifyDataSetChanged();
						}
						break;
				}
			}
		};
	};
}
