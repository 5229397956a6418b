// Stand-in for the Weibo SDK's LogUtil: switches the SDK's logging (the stand-in logs nothing, so there is nothing to switch off).
package com.sina.weibo.sdk.utils;

public class LogUtil {

	public static void disableLog() {
	}
}
