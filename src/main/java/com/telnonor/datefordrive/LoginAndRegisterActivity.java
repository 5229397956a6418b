/*
 * Offers three ways to sign in, and on success replaces itself with MainActivity. The WeChat
 * button only sends an auth request from here. Weibo runs the SDK's SSO flow, whose result comes
 * back through onActivityResult into AuthListener, which then asks for the user info on the
 * application's handler. Account login and registration reply to this screen's handler with an
 * integer code, and on success store the typed name as the openid before leaving. isLoginActivity
 * returns true, so the base sign-in check does not redirect this screen to itself.
 */
package com.telnonor.datefordrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.telnonor.datefordrive.config.ConstantKeys;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.config.TokenKeeper;
import com.telnonor.http.HttpProcess;

/**
 * Sign in with WeChat, Weibo or an account (name and password). WeChat and Weibo end in
 * DDApplication.mHandler, which sends INTENT_LOGIN_SUCCESS; an account login ends here.
 */
public class LoginAndRegisterActivity extends BaseActivity implements View.OnClickListener {
	EditText edit_username;
	EditText edit_pwd;

	private SsoHandler mSsoHandler;
	/** The name sent with the last register or login; it becomes the openid on success. */
	String name;

	/**
	 * Every reply first dismisses the progress dialog; msg.obj must be an Integer code for both
	 * register and login, since it is unboxed before the switch.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			mProgress.dismiss();
			int ret = (Integer) msg.obj;
			switch (msg.what) {
			case HttpProcess.register:
				// 0 means registered, and the new account is signed in at once; 1 means the name
				// is taken; any other code is a generic failure.
				if (ret == 0) {
					Toast.makeText(LoginAndRegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
					loginOk();
				} else if (ret == 1) {
					Toast.makeText(LoginAndRegisterActivity.this, "用户名已被注册", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LoginAndRegisterActivity.this, "注册失败，请重试", Toast.LENGTH_SHORT).show();
				}
				break;
			case HttpProcess.login:
				// 0 signs in; 1 is an unknown name, 2 a wrong password, and anything else a
				// generic failure.
				if (ret == 0) {
					loginOk();
				} else if (ret == 1) {
					Toast.makeText(LoginAndRegisterActivity.this, "用户名不存在", Toast.LENGTH_SHORT).show();
				} else if (ret == 2) {
					Toast.makeText(LoginAndRegisterActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LoginAndRegisterActivity.this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any matching broadcast leads straight to the main screen; the sender has already
			// stored the user info.
			goMainActivity();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_login);
		getActionBar().hide();
		// DDApplication sends this once the WeChat or Weibo user info has arrived.
		registerReceiver(receiver, new IntentFilter(ConstantKeys.INTENT_LOGIN_SUCCESS));

		edit_username = (EditText) findViewById(R.id.edit_username);
		edit_pwd = (EditText) findViewById(R.id.edit_pwd);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.btn_wx).setOnClickListener(this);
		findViewById(R.id.btn_wb).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Paired with the registration in onCreate; without it the receiver would outlive this
		// activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected boolean isLoginActivity() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_wx:
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "yuejia_login";
			getWeiXinApi().sendReq(req);
			break;
		case R.id.btn_wb:
			AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
					"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
			mSsoHandler = new SsoHandler(this, authInfo);
			mSsoHandler.authorize(new AuthListener());
			break;
		case R.id.btn_login:
		case R.id.btn_register:
			// Kept in a field because loginOk, run later from the handler, needs the name that was
			// sent; the password is not trimmed, so spaces in it count.
			name = edit_username.getText().toString().trim();
			String pass = edit_pwd.getText().toString();
			// Both fields are needed before anything is sent.
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pass)) {
				Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
				break;
			}
			mProgress.show();
			if (v.getId() == R.id.btn_login) {
				HttpProcess.login(name, pass, handler);
			} else {
				new HttpProcess().register(name, pass, handler);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * An account's name is its openid.
	 */
	private void loginOk() {
		// Set before writeAccessToken is called, as in the application's social sign-in path, so
		// the account fields are in place when they are saved.
		Constants.UserInfo.type = "account";
		Constants.UserInfo.openid = name;
		TokenKeeper.writeAccessToken(this);
		goMainActivity();
	}

	private void goMainActivity() {
		// finish removes the login screen, so going back from MainActivity does not return here.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
			// A token that fails to parse or is no longer valid stops here with a sign-in error
			// toast, and no user-info request is sent.
			if (token != null && token.isSessionValid()) {
				Constants.UserInfo.type = Constants.USER_TYPE_WB;
				Constants.UserInfo.token = token.getToken();
				// The user info comes back to the application's handler, which sends
				// INTENT_LOGIN_SUCCESS.
				HttpProcess.get_userinfo_wb(token.getToken(), getDDApplication().mHandler);
			} else {
				Toast.makeText(LoginAndRegisterActivity.this, R.string.weibo_toast_sign_error, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(LoginAndRegisterActivity.this, getString(R.string.auth) + getString(R.string.errcode_cancel),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(LoginAndRegisterActivity.this, R.string.weibo_toast_connect_fail, Toast.LENGTH_SHORT).show();
		}
	}
}
