/*
 * Shows the signed-in user's profile screen: avatar, nickname, car name and a profile-completion
 * prompt, all read from the static user data in Constants. Each onResume requests the user info
 * again. The handler stores the reply with Constants.setUserInfo and re-runs init, so the views
 * reflect the server copy. Red-dot markers on three message entries follow the counters in
 * Constants.NEW_MSG_TAG, and opening an entry zeroes its counter before launching the target
 * screen.
 */
package com.telnonor.datefordrive;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonor.datefordrive.adapter.CommonAdapter;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.utils.AndroidUtils;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.UserEntity;

public class MyInfoActivity extends BaseActivity implements View.OnClickListener {
	ImageView back_btn;
	ImageView user_icon;
	TextView user_nicename;
	TextView car_name;
	TextView person_info;
	TextView report;
	TextView toblacklist;
	TextView back_btn_title;
	TextView title;
	TextView edit_btn;
	/**
	 * Replies with a null obj are dropped, leaving the previously shown values in place.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HttpProcess.get_user_info:
				if (msg.obj != null) {
					UserEntity bean = (UserEntity) msg.obj;
					Constants.setUserInfo(bean);
					init();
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
		setContentView(R.layout.activity_mine);
		getActionBar().hide();
		
		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		back_btn_title = (TextView) findViewById(R.id.back_btn_title);
		back_btn_title.setText(R.string.back);
		back_btn_title.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		title.setText("");
		edit_btn = (TextView) findViewById(R.id.edit_btn);
		edit_btn.setVisibility(View.VISIBLE);
		edit_btn.setBackgroundResource(R.drawable.icon_setting);
		edit_btn.setOnClickListener(this);
		
		user_icon = (ImageView) findViewById(R.id.user_icon);
		user_nicename = (TextView) findViewById(R.id.user_nicename);
		car_name = (TextView) findViewById(R.id.car_name);
		person_info = (TextView) findViewById(R.id.person_info);
		person_info.setOnClickListener(this);
		// init runs once here with whatever Constants already holds, before the refresh requested
		// in onResume arrives.
		init();
		findViewById(R.id.history_initiated).setOnClickListener(this);
		findViewById(R.id.history_joined).setOnClickListener(this);
		findViewById(R.id.my_msg_sys).setOnClickListener(this);
		findViewById(R.id.my_msg_trip).setOnClickListener(this);
		findViewById(R.id.applicants).setOnClickListener(this);
		// The red dots are set only here, so counters zeroed by later clicks are not reflected
		// until this activity is created again.
		setRedPointView((TextView)findViewById(R.id.tv_sys_msg));
		setRedPointView((TextView)findViewById(R.id.tv_trip_msg));
		setRedPointView((TextView)findViewById(R.id.tv_signup));
		findViewById(R.id.mine_info).setOnClickListener(this);
	}
	
	/**
	 * Bounds are set by hand because setCompoundDrawables draws nothing for a drawable without
	 * bounds. A null NEW_MSG_TAG or a counter of zero or below clears the dot. IDs other than the
	 * three handled ones leave the view untouched.
	 */
	public void setRedPointView(TextView tv) {
		Drawable draw = getResources().getDrawable(R.drawable.red_point);
		draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
		switch (tv.getId()) {
		case R.id.tv_sys_msg:
			if(Constants.NEW_MSG_TAG!=null && Constants.NEW_MSG_TAG.sys_msg > 0){
				tv.setCompoundDrawables(draw, null, null, null);
			} else {
				tv.setCompoundDrawables(null, null, null, null);
			}
			break;
		case R.id.tv_trip_msg:
			if(Constants.NEW_MSG_TAG!=null && Constants.NEW_MSG_TAG.trip_msg > 0){
				tv.setCompoundDrawables(draw, null, null, null);
			} else {
				tv.setCompoundDrawables(null, null, null, null);
			}
			break;
		case R.id.tv_signup:
			if(Constants.NEW_MSG_TAG!=null && Constants.NEW_MSG_TAG.signup > 0){
				tv.setCompoundDrawables(draw, null, null, null);
			} else {
				tv.setCompoundDrawables(null, null, null, null);
			}
			break;
		}
	}
	
	protected void init() {
		CommonAdapter.mImageLoader.displayImage(Constants.UserInfo.headimgurl,
				user_icon, CommonAdapter.options_user);

		user_nicename.setText(Constants.UserInfo.nickname);
		car_name.setText(AndroidUtils.getDefaultString(this,
				Constants.UserInfo.car_name));

		if (Constants.USER_INFO_MORE != null) {
			// A positive count is shown as that digit followed by "0%", so 3 becomes "30%". Zero
			// or less hides the prompt. When USER_INFO_MORE is null, person_info keeps its
			// previous text and visibility.
			int i = Constants.USER_INFO_MORE.getEmptyInfo();
			if (i > 0) {
				person_info.setText(getString(R.string.person_info, i + "0%"));
				person_info.setVisibility(View.VISIBLE);
			} else {
				person_info.setText(getString(R.string.person_info, ""));
				person_info.setVisibility(View.GONE);
			}
			
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The reply is handled as get_user_info in handler, which calls init() again.
		HttpProcess.get_user_info(Constants.UserInfo.openid, handler);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mine_info:
		case R.id.person_info:
			// Both the profile header and the completion prompt open the detail screen, but only
			// once the extra user info has been loaded.
			if (Constants.USER_INFO_MORE != null) {
				startActivity(new Intent(this, MyInfoMoreActivity.class));
			}
			break;
		case R.id.my_msg_sys:
			// Each counter is zeroed before the matching screen opens; a null NEW_MSG_TAG skips
			// the reset but still opens it.
			if(Constants.NEW_MSG_TAG!=null){
				Constants.NEW_MSG_TAG.sys_msg = 0;
			}
			startActivity(new Intent(this, MyMsgActivity.class).putExtra("msg_type", "sys"));
			break;
		case R.id.my_msg_trip:
			if(Constants.NEW_MSG_TAG!=null){
				Constants.NEW_MSG_TAG.trip_msg = 0;
			}
			startActivity(new Intent(this, MyMsgActivity.class).putExtra("msg_type", "trip"));
			break;
		case R.id.applicants:
			if(Constants.NEW_MSG_TAG!=null){
				Constants.NEW_MSG_TAG.signup = 0;
			}
			startActivity(new Intent(this, ApplicantsActivity.class));
			break;
		case R.id.history_initiated:
			// The same list activity serves both histories; the intent action selects which one it
			// shows.
			startActivity(new Intent(this, DetailListActivity.class).setAction("telnonor.intent.action.HISTORY_INITIATED"));
			break;
		case R.id.history_joined:
			startActivity(new Intent(this, DetailListActivity.class).setAction("telnonor.intent.action.HISTORY_JOINED"));
			break;
		case R.id.report:
			AndroidUtils.toast(getApplication(), R.string.report_ok);
			break;
		case R.id.toblacklist:
			AndroidUtils.toast(getApplication(), R.string.toblacklist_ok);
			break;
		// Both back controls just close this screen.
		case R.id.back_btn_title:
			finish();
			break;
		case R.id.back_btn:
			finish();
			break;
		case R.id.edit_btn:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		}
	}

}
