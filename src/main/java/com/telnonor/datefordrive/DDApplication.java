/*
 * Initialises preferences, the image loader's disk cache and the WeChat API once, at process
 * start. Its mHandler turns a WeChat or Weibo user-info reply into Constants.UserInfo fields,
 * saves them through TokenKeeper and broadcasts INTENT_LOGIN_SUCCESS within this package. A reply
 * listing liked trip ids replaces the in-memory set that is_user_thumbs reads and add_user_thumbs
 * extends.
 */
package com.telnonor.datefordrive;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.telnonor.datefordrive.adapter.CommonAdapter;
import com.telnonor.datefordrive.config.ConstantKeys;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.config.TokenKeeper;
import com.telnonor.datefordrive.utils.Pref;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.WeiXinUserInfo;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/**
 * Sets up preferences, the image loader and the WeChat API, and receives the sign-in and liked
 * trip replies of HttpProcess.
 */
public class DDApplication extends Application {

	private IWXAPI api;
	/**
	 * Trip ids the user has liked; held only in memory and refilled from each get_user_thumbs
	 * reply.
	 */
	private HashSet<String> user_thumbs = new HashSet<String>();

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HttpProcess.get_userinfo_wx:
			case HttpProcess.get_userinfo_wb:
				WeiXinUserInfo userInfo = (WeiXinUserInfo) msg.obj;
				// A null result means the user-info request failed, so nothing is stored and no
				// broadcast is sent.
				if (userInfo == null) {
					Toast.makeText(DDApplication.this, R.string.not_network, Toast.LENGTH_SHORT).show();
					break;
				}
				Constants.UserInfo.openid = userInfo.openid;
				Constants.UserInfo.nickname = userInfo.nickname;
				Constants.UserInfo.headimgurl = userInfo.headimgurl;
				Constants.UserInfo.sex = userInfo.sex;
				// Both codes share this branch, so the message code alone decides the account
				// type.
				Constants.UserInfo.type = msg.what == HttpProcess.get_userinfo_wx
						? Constants.USER_TYPE_WX : Constants.USER_TYPE_WB;
				// Written before the broadcast, so the account is already saved when listeners
				// move on to the main screen.
				TokenKeeper.writeAccessToken(DDApplication.this);
				Intent intent = new Intent(ConstantKeys.INTENT_LOGIN_SUCCESS);
				// Restricting the broadcast to this package keeps it from reaching other apps.
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
				break;
			case HttpProcess.get_user_thumbs:
				// A null list keeps the previous set rather than clearing it.
				if (msg.obj != null) {
					user_thumbs.clear();
					user_thumbs.addAll((List<String>) msg.obj);
				}
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Pref.init(this);

		File cacheDir = new File(getCacheDir(), Constants.IMAGE_CACHE_PATH);
		cacheDir.mkdirs();
		// The share image's folder: ShareActivity and PublishSuccessActivity write the image there without making it.
		new File(Constants.SHARE_IMAGE_PATH).getParentFile().mkdirs();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(cacheDir))
				.build();
		CommonAdapter.mImageLoader = ImageLoader.getInstance();
		CommonAdapter.mImageLoader.init(config);

		api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
		api.registerApp(Constants.APP_ID);
	}

	public IWXAPI getWeiXinApi() {
		return api;
	}

	/**
	 * True when no openid is saved.
	 */
	public boolean needLogin() {
		// An empty or null openid after readAccessToken means sign-in is needed; the logout in
		// SettingActivity sets it to an empty string for this reason.
		TokenKeeper.readAccessToken(this);
		return TextUtils.isEmpty(Constants.UserInfo.openid);
	}

	public boolean is_user_thumbs(String trip_id) {
		return user_thumbs.contains(trip_id);
	}

	public void add_user_thumbs(String trip_id) {
		user_thumbs.add(trip_id);
	}
}
