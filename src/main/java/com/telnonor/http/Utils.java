package com.telnonor.http;

import java.security.MessageDigest;

public class Utils {

	/**
	 * The SHA-1 digest of the UTF-8 text as lower-case hex; signs the requests.
	 */
	public static String shaEncode(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
