// Stand-in for the WeChat SDK's SendAuth: the sign-in request and its answer (token = the authorization code).
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public final class SendAuth {

	private SendAuth() {
	}

	public static class Req extends BaseReq {
		public String scope;
		public String state;

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SENDAUTH;
		}
	}

	public static class Resp extends BaseResp {
		public String token;

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SENDAUTH;
		}

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putString("_wxapi_sendauth_resp_token", token);
		}

		@Override
		public void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			token = bundle.getString("_wxapi_sendauth_resp_token");
		}
	}
}
