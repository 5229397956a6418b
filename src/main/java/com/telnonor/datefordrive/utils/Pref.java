package com.telnonor.datefordrive.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App preferences of simple values. DDApplication sets its context with init.
 */
public class Pref {
	private static final String PREFERENCES_NAME = "yuejia_pref";
	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	private static SharedPreferences getPref() {
		return sContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/** 0 when the key is not saved. */
	public static int getInt(String key) {
		return getInt(key, 0);
	}

	public static int getInt(String key, int defValue) {
		return getPref().getInt(key, defValue);
	}

	public static void putInt(String key, int value) {
		getPref().edit().putInt(key, value).commit();
	}
}
