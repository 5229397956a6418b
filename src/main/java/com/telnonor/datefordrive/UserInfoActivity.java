/*
 * Shows another user's profile, identified by the openid extra. onCreate and onNewIntent both read
 * that id and start an asynchronous get_user_info request whose reply arrives at the handler; if
 * the id is null or empty, the screen closes instead. The handler stores the returned UserEntity
 * and then calls init to fill the views, so init depends on a reply having arrived. Clicks open
 * the user's trip history lists, show report or blacklist toasts, or close the screen.
 */
package com.telnonor.datefordrive;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnonor.datefordrive.adapter.CommonAdapter;
import com.telnonor.datefordrive.utils.AndroidUtils;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.UserEntity;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener{
	ImageView back_btn;
	TextView back_btn_title;
	TextView title;
	
	LinearLayout history_initiated,history_joined;
	TextView report;
	TextView toblacklist;
	
	
	/**
	 * Kept so the history buttons can pass it on; replaced whenever a new intent arrives.
	 */
	String openid;
	/**
	 * Null until the first reply arrives; init reads it without a check.
	 */
	UserEntity userEntity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        getActionBar().hide();        
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        back_btn_title = (TextView)findViewById(R.id.back_btn_title);
        back_btn_title.setText(R.string.back);
        back_btn_title.setOnClickListener(this);
        title = (TextView) findViewById(R.id.title);
        // Left blank; the profile fields are filled later by init.
        title.setText("");
        
        
        history_initiated = (LinearLayout) findViewById(R.id.history_initiated);
        history_initiated.setOnClickListener(this);
        history_joined = (LinearLayout) findViewById(R.id.history_joined);
        history_joined.setOnClickListener(this);
        
        report = (TextView) findViewById(R.id.report);
        report.setOnClickListener(this);
        toblacklist = (TextView) findViewById(R.id.toblacklist);
        toblacklist.setOnClickListener(this);
        
        openid = getIntent().getStringExtra("openid");
        if(!TextUtils.isEmpty(openid)){
			HttpProcess.get_user_info(openid, handler);
        }else{
        	finish();
        }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        // Same path as onCreate for an intent delivered to this instance: a non-empty id refreshes
        // the profile, otherwise the screen closes.
        openid = intent.getStringExtra("openid");
        if(!TextUtils.isEmpty(openid)){
			HttpProcess.get_user_info(openid, handler);
        }else{
        	finish();
        }
	}

	/**
	 * Created during construction with no looper argument, so it is bound to the constructing
	 * thread's looper; handleMessage therefore runs on that thread, and init can update views
	 * directly.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Only the get_user_info reply with a non-null payload is acted on. Any other what, or
			// a null obj, is dropped without effect.
			if(msg.obj != null){
				switch (msg.what) {
				// user info response
				case HttpProcess.get_user_info:
					if(msg.obj!=null){
						// The cast assumes the get_user_info request posts a UserEntity as obj.
						userEntity = (UserEntity)msg.obj;
						init();
					}
				}
			}
		}
		 
	 };

	/**
	 * Nickname and region are formatted as received, while car, job, income and emotion first pass
	 * through getDefaultString with this context; the icon loads asynchronously through the shared
	 * image loader with the user options.
	 */
	private void init() {
		CommonAdapter.mImageLoader.displayImage(userEntity.user_icon, (ImageView) findViewById(R.id.user_icon) , CommonAdapter.options_user);

		((TextView) findViewById(R.id.car_name)).setText(getString(R.string.car_name,AndroidUtils.getDefaultString(this, userEntity.car_name)));
		((TextView) findViewById(R.id.user_nicename)).setText(getString(R.string.user_nicename,userEntity.user_nicename));
		((TextView) findViewById(R.id.user_region)).setText(getString(R.string.user_region,userEntity.user_region));
		((TextView) findViewById(R.id.user_job)).setText(getString(R.string.user_job,AndroidUtils.getDefaultString(this, userEntity.user_job)));
		
		((TextView) findViewById(R.id.user_income)).setText(getString(R.string.user_income,AndroidUtils.getDefaultString(this, userEntity.user_income)));
		((TextView) findViewById(R.id.user_emotion)).setText(getString(R.string.user_emotion,AndroidUtils.getDefaultString(this, userEntity.user_emotion)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.history_initiated:
			// Both history entries open DetailListActivity with this openid; only the action
			// string tells it whether to list trips this user initiated or joined.
			startActivity(new Intent(this , DetailListActivity.class).setAction("telnonor.intent.action.HISTORY_INITIATED").putExtra("openid", openid));
			break;
		case R.id.history_joined:
			startActivity(new Intent(this , DetailListActivity.class).setAction("telnonor.intent.action.HISTORY_JOINED").putExtra("openid", openid));
			break;
		case R.id.report:
			// Report and blacklist only show a confirmation toast; no request is sent from this
			// code.
			AndroidUtils.toast(getApplication(), R.string.report_ok);
			break;
		case R.id.toblacklist:
			AndroidUtils.toast(getApplication(), R.string.toblacklist_ok);
			break;
		// The back arrow and its label both close the screen.
		case R.id.back_btn_title:
			finish();
			break;
		case R.id.back_btn:
			finish();
			break;
		default:
			break;
		}
	}
}
