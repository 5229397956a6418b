// Stand-in for the Weibo SDK's HttpManager together with Weibo's server: answers users/show, statuses/update and statuses/upload (https://api.weibo.com/2/...) in process, keeping the posts in statuses.
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.text.TextUtils;

import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HttpManager {
	/** Every status posted, oldest first, as Weibo answered it. */
	public static final List<JSONObject> statuses = new ArrayList<JSONObject>();
	/** Token handed out at sign-in (the account name) -> uid. */
	private static final Map<String, String> sTokens = new HashMap<String, String>();
	private static long sNextId = 3800000000000000L;

	/** Weibo's side of a sign-in: the account's token is its name; gives the account's uid. */
	public static synchronized String signIn(String account) {
		String uid = String.valueOf(1000000000L + (account.hashCode() & 0x7fffffffL));
		sTokens.put(account, uid);
		return uid;
	}

	/** Sends the request; gives Weibo's JSON answer (an error_code object when refused). */
	public static synchronized String openUrl(Context context, String url, String method,
			WeiboParameters params) throws WeiboException {
		String path = url.substring(url.indexOf("/2/"));
		String token = (String) params.get("access_token");
		try {
			if (TextUtils.isEmpty(token)) {
				return error(21301, "auth by Null spi!", path);
			}
			String uid = sTokens.get(token);
			if (uid == null) {
				return error(21332, "invalid_access_token", path);
			}
			if (path.equals("/2/users/show.json")) {
				String asked = String.valueOf(params.get("uid"));
				for (Map.Entry<String, String> e : sTokens.entrySet()) {
					if (e.getValue().equals(asked)) {
						return user(e.getKey(), asked).toString();
					}
				}
				return error(20003, "User does not exists!", path);
			}
			if (path.equals("/2/statuses/update.json") || path.equals("/2/statuses/upload.json")) {
				String text = (String) params.get("status");
				if (text.length() > 140) {
					return error(20012, "Text too long, please input text less than 140 characters!", path);
				}
				for (JSONObject s : statuses) {
					if (s.getJSONObject("user").getString("idstr").equals(uid) && s.getString("text").equals(text)) {
						return error(20019, "repeat content!", path);
					}
				}
				long id = sNextId++;
				JSONObject status = new JSONObject();
				status.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()));
				status.put("id", id);
				status.put("idstr", String.valueOf(id));
				status.put("text", text);
				if (params.get("pic") != null) {
					status.put("original_pic", "http://ww1.sinaimg.example/large/" + id + ".jpg");
				}
				status.put("user", user(token, uid));
				statuses.add(status);
				return status.toString();
			}
			return error(10020, "Interface not exist!", path);
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage());
		}
	}

	private static JSONObject user(String account, String uid) throws JSONException {
		JSONObject user = new JSONObject();
		user.put("id", Long.parseLong(uid));
		user.put("idstr", uid);
		user.put("screen_name", account);
		user.put("name", account);
		return user;
	}

	private static String error(int code, String error, String path) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("error", error);
		json.put("error_code", code);
		json.put("request", path);
		return json.toString();
	}
}
