// Stand-in for the Weibo SDK's WeiboAuthListener: receives the outcome of a Weibo sign-in.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
	/** values: "access_token", "uid", "expires_in" (seconds). */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onCancel();
}
