// Stand-in for the WeChat SDK's ShowMessageFromWX: WeChat asking the app to show a message (the stand-in never sends it).
package com.tencent.mm.sdk.openapi;

public final class ShowMessageFromWX {

	private ShowMessageFromWX() {
	}

	public static class Req extends BaseReq {
		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX;
		}
	}
}
