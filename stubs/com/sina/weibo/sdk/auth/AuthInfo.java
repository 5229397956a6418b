// Stand-in for the Weibo SDK's AuthInfo: the app's sign-in settings (only the app key is kept; the stand-in needs no redirect URL or scope).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
	private final String mAppKey;

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		mAppKey = appKey;
	}

	public String getAppKey() {
		return mAppKey;
	}
}
