// Stand-in for the Weibo SDK's WeiboParameters: the named parameters of a Weibo API request.
package com.sina.weibo.sdk.net;

import java.util.LinkedHashMap;

public class WeiboParameters {
	private final LinkedHashMap<String, Object> mParams = new LinkedHashMap<String, Object>();

	/** The stand-in needs no app key. */
	public WeiboParameters(String appKey) {
	}

	public void put(String key, String value) {
		mParams.put(key, value);
	}

	public void put(String key, long value) {
		mParams.put(key, String.valueOf(value));
	}

	/** E.g. the Bitmap "pic" of statuses/upload. */
	public void put(String key, Object value) {
		mParams.put(key, value);
	}

	public Object get(String key) {
		return mParams.get(key);
	}
}
