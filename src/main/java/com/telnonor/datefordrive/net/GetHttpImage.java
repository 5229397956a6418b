/*
 * Fetches the scene image URLs of a place from the backend with one blocking GET on HttpProcess's
 * shared client. The answer's "msg" field holds a JSON array written as a string, so it is parsed
 * a second time and each element is turned into a string.
 */
package com.telnonor.datefordrive.net;

import android.util.Log;

import com.telnonor.http.HttpProcess;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class GetHttpImage {
	private static final String TAG = "GetHttpImage";

	/**
	 * The scene image URLs of a place, asked synchronously from the backend's scene list; null on
	 * failure. Not for the main thread.
	 */
	public static List<String> GetHttpImage(String place) {
		try {
			HttpGet request = new HttpGet(HttpProcess.URL_GET_SCENE_LIST + "?scene="
					+ URLEncoder.encode(place, "UTF-8"));
			HttpResponse response = HttpProcess.getHttpClient().execute(request);
			String result = EntityUtils.toString(response.getEntity());
			// Any status other than 200 gives null, as does any exception from the encoding, the
			// request or the JSON parsing.
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			JSONObject jsonObj = new JSONObject(result);
			JSONArray msgArray = new JSONArray(jsonObj.getString("msg"));
			List<String> imgs = new ArrayList<String>();
			for (int i = 0; i < msgArray.length(); i++) {
				imgs.add(msgArray.get(i).toString());
			}
			return imgs;
		} catch (Exception e) {
			Log.w(TAG, "", e);
			return null;
		}
	}
}
