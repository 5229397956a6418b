package com.telnonor.datefordrive.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public class Util {
	private static final String TAG = "Util";

	public static void toastMessage(Activity activity, String message) {
		toastMessage(activity, message, null);
	}

	/**
	 * Logs the message at logLevel ("w", "e", "d", else info) and shows it as a toast on the UI
	 * thread.
	 */
	public static void toastMessage(final Activity activity, final String message, String logLevel) {
		if ("w".equals(logLevel)) {
			Log.w(TAG, message);
		} else if ("e".equals(logLevel)) {
			Log.e(TAG, message);
		} else if ("d".equals(logLevel)) {
			Log.d(TAG, message);
		} else {
			Log.i(TAG, message);
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
