package com.telnonor.datefordrive;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.ui.CommonLoadingCircleDialog;

/**
 * Base of the app's screens: a progress dialog, the application's objects, and the sign-in check.
 */
public class BaseActivity extends FragmentActivity {

	public CommonLoadingCircleDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Made before super.onCreate, which may attach restored fragments that show it.
		mProgress = new CommonLoadingCircleDialog(this, getText(R.string.loading));
		super.onCreate(savedInstanceState);
		if (!isLoginActivity() && getDDApplication().needLogin()) {
			startActivity(new Intent(this, LoginAndRegisterActivity.class));
			finish();
		}
	}

	/**
	 * Login screens are opened without a saved openid.
	 */
	protected boolean isLoginActivity() {
		return false;
	}

	public DDApplication getDDApplication() {
		return (DDApplication) getApplication();
	}

	public IWXAPI getWeiXinApi() {
		return getDDApplication().getWeiXinApi();
	}

	/**
	 * The profile button shows the new-messages icon while there are unread messages.
	 */
	public void setEditBackgroundResource(TextView edit_btn) {
		if (Constants.NEW_MSG_TAG != null && Constants.NEW_MSG_TAG.getNewMsgNum() > 0) {
			edit_btn.setBackgroundResource(R.drawable.icon_mine_h);
		} else {
			edit_btn.setBackgroundResource(R.drawable.icon_mine);
		}
	}
}
