// Stand-in for the WeChat SDK's ConstantsAPI: the command types of requests and answers.
package com.tencent.mm.sdk.openapi;

public final class ConstantsAPI {
	public static final int COMMAND_SENDAUTH = 1;
	public static final int COMMAND_SENDMESSAGE_TO_WX = 2;
	public static final int COMMAND_GETMESSAGE_FROM_WX = 3;
	public static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;

	private ConstantsAPI() {
	}
}
