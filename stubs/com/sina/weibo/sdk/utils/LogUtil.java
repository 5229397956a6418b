// Stand-in for the Weibo SDK's LogUtil: switches the SDK's logging (the stand-in logs nothing).
package com.sina.weibo.sdk.utils;

public class LogUtil {
	public static boolean sIsLogEnable = true;

	public static void disableLog() {
		sIsLogEnable = false;
	}
}
