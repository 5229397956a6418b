/*
 * Shares a web page link to WeChat (a chat or Moments), hands Weibo posts to WeiboPublishActivity,
 * and shares to QQ through the Tencent SDK. The two WeChat methods differ only in the scene they
 * pass to weixin, which sends through the API object that DDApplication holds. getInstance lazily
 * makes one instance that all callers share; the instance keeps no state of its own.
 */
package com.telnonor.datefordrive.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.telnonor.datefordrive.DDApplication;
import com.telnonor.datefordrive.WeiboPublishActivity;
import com.telnonor.datefordrive.config.ShareConstant;

/**
 * Shares a web page to WeChat (a chat or Moments), Weibo and QQ.
 */
public class ShareUtils {
	/**
	 * The app id passed to Tencent.createInstance on every qq call.
	 */
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	/**
	 * Side length in pixels of the WeChat thumbnail; any image is scaled to this square, whatever
	 * its shape.
	 */
	private static final int THUMB_SIZE = 150;

	private static ShareUtils sInstance;

	public static ShareUtils getInstance() {
		if (sInstance == null) {
			sInstance = new ShareUtils();
		}
		return sInstance;
	}

	/** To a WeChat chat. */
	public void weixinFriend(DDApplication app, String title, String desc, String imagePath, String url) {
		weixin(app, title, desc, imagePath, url, SendMessageToWX.Req.WXSceneSession);
	}

	/** To WeChat Moments. */
	public void weixinFriendGroup(DDApplication app, String title, String desc, String imagePath, String url) {
		weixin(app, title, desc, imagePath, url, SendMessageToWX.Req.WXSceneTimeline);
	}

	private void weixin(DDApplication app, String title, String desc, String imagePath, String url, int scene) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = desc;
		// The image file becomes the thumbnail; without it the message goes without one.
		Bitmap bmp = BitmapFactory.decodeFile(imagePath);
		if (bmp != null) {
			msg.setThumbImage(Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true));
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current milliseconds make the transaction id differ from one request to the next.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;
		app.getWeiXinApi().sendReq(req);
	}

	/** Opens WeiboPublishActivity, which appends url to the text. */
	public void weibo(Activity activity, String text, String imagePath, String url) {
		Intent intent = new Intent(activity, WeiboPublishActivity.class);
		intent.putExtra(ShareConstant.KEY_TEXT_FOR_WEIBO, text);
		intent.putExtra(ShareConstant.KEY_IMAGE_PATH_FOR_WEIBO, imagePath);
		intent.putExtra(ShareConstant.KEY_SHOW_DEFAULT_URL_WEIBO, url);
		activity.startActivity(intent);
	}

	/** listener may be null. */
	public void qq(Activity activity, String title, String summary, String imagePath, String url, IUiListener listener) {
		Bundle params = new Bundle();
		// The default type shares a link with its title, summary and local image.
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
		params.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary);
		params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, imagePath);
		params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
		// Tencent.createInstance is called on each share; the listener, when given, gets the SDK's
		// callbacks.
		Tencent.createInstance(QQ_APP_ID, activity).shareToQQ(activity, params, listener);
	}
}
