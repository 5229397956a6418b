package com.telnonor.datefordrive;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.fragment.RankingFragment;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.NewMsgTagEntity;

/**
 * Hosts the trip list. The new-message counts it asks for decide the profile button's icon; the
 * liked trips go to DDApplication.
 */
public class MainActivity extends BaseActivity {

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HttpProcess.get_new_msg_tag:
				Constants.NEW_MSG_TAG = (NewMsgTagEntity) msg.obj;
				// The profile button is RankingFragment's edit_btn.
				TextView edit_btn = (TextView) findViewById(R.id.edit_btn);
				if (edit_btn != null) {
					setEditBackgroundResource(edit_btn);
				}
				break;
			case HttpProcess.get_user_thumbs:
				getDDApplication().mHandler.handleMessage(msg);
				// Rows drawn before the liked trips arrived are drawn again.
				ListView list = (ListView) findViewById(R.id.list);
				if (list != null) {
					list.invalidateViews();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getActionBar().hide();
		if (savedInstanceState == null) {
			// The shared instance can't join a second screen while another MainActivity still holds it.
			if (RankingFragment.fragment != null && RankingFragment.fragment.getActivity() != null) {
				RankingFragment.fragment = null;
			}
			getFragmentManager().beginTransaction()
					.add(R.id.container, RankingFragment.newInstance(0)).commit();
		}
		HttpProcess.get_new_msg_tag(Constants.UserInfo.openid, handler);
		// The reply (what 21) is the set DDApplication.is_user_thumbs reads.
		HttpProcess.get_user_thumbs(Constants.UserInfo.openid, handler);
	}
}
