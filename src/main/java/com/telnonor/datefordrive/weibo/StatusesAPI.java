package com.telnonor.datefordrive.weibo;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.HttpManager;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * Weibo's open API calls the app makes, each returning Weibo's JSON answer. Blocking: call them
 * off the main thread.
 */
public class StatusesAPI {
	private static final String API_SERVER = "https://api.weibo.com/2";
	private static final String URL_USERS_SHOW = API_SERVER + "/users/show.json";
	private static final String URL_UPDATE = API_SERVER + "/statuses/update.json";
	private static final String URL_UPLOAD = API_SERVER + "/statuses/upload.json";

	private Context mContext;
	private String mAppKey;
	private Oauth2AccessToken mAccessToken;

	public StatusesAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		mContext = context;
		mAppKey = appKey;
		mAccessToken = accessToken;
	}

	/** The user's profile; "screen_name" is the shown name. */
	public String showSync(long uid) {
		WeiboParameters params = new WeiboParameters(mAppKey);
		params.put("uid", uid);
		return requestSync(URL_USERS_SHOW, params, "GET");
	}

	/** Posts a text; lat and lon may be null. */
	public String updateSync(String content, String lat, String lon) {
		return requestSync(URL_UPDATE, buildUpdateParams(content, lat, lon), "POST");
	}

	/** Posts a text with a picture; lat and lon may be null. */
	public String uploadSync(String content, Bitmap bitmap, String lat, String lon) {
		WeiboParameters params = buildUpdateParams(content, lat, lon);
		params.put("pic", bitmap);
		return requestSync(URL_UPLOAD, params, "POST");
	}

	private WeiboParameters buildUpdateParams(String content, String lat, String lon) {
		WeiboParameters params = new WeiboParameters(mAppKey);
		params.put("status", content);
		if (!TextUtils.isEmpty(lat)) {
			params.put("lat", lat);
		}
		if (!TextUtils.isEmpty(lon)) {
			params.put("long", lon);
		}
		return params;
	}

	private String requestSync(String url, WeiboParameters params, String method) {
		params.put("access_token", mAccessToken.getToken());
		return HttpManager.openUrl(mContext, url, method, params);
	}
}
