// Stand-in for the WeChat SDK's IWXAPI: the app's link to WeChat (see WXAPIFactory for how the stand-in answers).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean registerApp(String appId);

	/** Hands a request to WeChat; its answer comes back to the app's wxapi.WXEntryActivity. */
	boolean sendReq(BaseReq req);

	/** Reads WeChat's answer from the intent WXEntryActivity got and gives it to the handler; false if the intent holds none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
