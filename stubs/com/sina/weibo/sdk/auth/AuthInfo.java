// Stand-in for the Weibo SDK's AuthInfo: the app's sign-in settings (nothing is kept; the stand-in needs no app key, redirect URL or scope).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
