// Stand-in for the Weibo SDK's SsoHandler, playing the Weibo app's sign-in: signs in the account of system property weibo.account (default "weibo_user"), or cancels when weibo.answer is "cancel"; the answer reaches the listener on the main thread.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.net.HttpManager;

public class SsoHandler {
	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorize(final WeiboAuthListener listener) {
		final boolean cancel = "cancel".equals(System.getProperty("weibo.answer"));
		final String account = System.getProperty("weibo.account", "weibo_user");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (cancel) {
					listener.onCancel();
					return;
				}
				Bundle values = new Bundle();
				values.putString("access_token", account);
				values.putString("uid", HttpManager.signIn(account));
				values.putString("expires_in", "157679999");
				listener.onComplete(values);
			}
		});
	}

	/** The stand-in answers without the Weibo app's activity result, so there is nothing to read here. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
