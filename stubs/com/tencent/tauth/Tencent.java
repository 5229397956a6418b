// Stand-in for the QQ SDK's Tencent, playing the QQ app: every share is kept in shares and reported complete ({"ret":0}) to the listener on the main thread.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Tencent {
	/** The parameters of every share handed to QQ, oldest first. */
	public static final List<Bundle> shares = new ArrayList<Bundle>();

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** Shares to QQ the bundle's message (com.tencent.connect.share.QQShare keys). */
	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		shares.add(params);
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					JSONObject response = new JSONObject();
					try {
						response.put("ret", 0);
					} catch (JSONException e) {
					}
					listener.onComplete(response);
				}
			});
		}
	}
}
