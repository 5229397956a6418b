// Stand-in for the WeChat SDK's WXAPIFactory, playing the WeChat app: every request is kept in sentReqs and answered at once by starting <app package>.wxapi.WXEntryActivity, with the account of system property wechat.account (default "wechat_user") and the user's choice of wechat.answer (ok | cancel | deny, default ok).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class WXAPIFactory {
	/** Every request handed to WeChat, oldest first. */
	public static final List<BaseReq> sentReqs = new ArrayList<BaseReq>();

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApi(context);
	}

	private static class WXApi implements IWXAPI {
		private final Context mContext;

		WXApi(Context context) {
			mContext = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			sentReqs.add(req);
			BaseResp resp;
			if (req instanceof SendAuth.Req) {
				resp = new SendAuth.Resp();
			} else if (req instanceof SendMessageToWX.Req) {
				resp = new SendMessageToWX.Resp();
			} else {
				return false;
			}
			resp.transaction = req.transaction;
			String answer = System.getProperty("wechat.answer", "ok");
			if ("cancel".equals(answer)) {
				resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
			} else if ("deny".equals(answer)) {
				resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
			} else {
				resp.errCode = BaseResp.ErrCode.ERR_OK;
				if (resp instanceof SendAuth.Resp) {
					((SendAuth.Resp) resp).token = System.getProperty("wechat.account", "wechat_user");
				}
			}
			Bundle extras = new Bundle();
			resp.toBundle(extras);
			Intent intent = new Intent();
			intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".wxapi.WXEntryActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(extras);
			mContext.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				return false;
			}
			BaseResp resp;
			switch (extras.getInt("_wxapi_command_type")) {
			case ConstantsAPI.COMMAND_SENDAUTH:
				resp = new SendAuth.Resp();
				break;
			case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
				resp = new SendMessageToWX.Resp();
				break;
			default:
				return false;
			}
			resp.fromBundle(extras);
			handler.onResp(resp);
			return true;
		}
	}
}
