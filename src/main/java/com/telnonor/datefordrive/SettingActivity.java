/*
 * Shows a settings page whose only action besides back is logging out. Logging out empties the
 * signed-in fields and the cached profile and message data, saves that through TokenKeeper, and
 * opens the login screen as the root of a fresh task.
 */
package com.telnonor.datefordrive;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.config.TokenKeeper;

/**
 * Settings: log out.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
	ImageView back_btn;
	TextView back_btn_title;
	TextView title;
	TextView edit_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		getActionBar().hide();

		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		back_btn_title = (TextView) findViewById(R.id.back_btn_title);
		back_btn_title.setText(R.string.back);
		back_btn_title.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.setting);
		edit_btn = (TextView) findViewById(R.id.edit_btn);
		edit_btn.setVisibility(View.GONE);
		findViewById(R.id.btn_exit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_title:
		case R.id.back_btn:
			finish();
			break;
		case R.id.btn_exit:
			// The saved openid is cleared, so the next launch asks to sign in again.
			Constants.UserInfo.openid = "";
			Constants.UserInfo.type = "";
			Constants.USER_INFO_MORE = null;
			Constants.NEW_MSG_TAG = null;
			TokenKeeper.writeAccessToken(this);
			Intent intent = new Intent(this, LoginAndRegisterActivity.class);
			// NEW_TASK together with CLEAR_TASK drops every screen in the app's task, so back from
			// the login screen cannot reach a signed-in screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}
}
