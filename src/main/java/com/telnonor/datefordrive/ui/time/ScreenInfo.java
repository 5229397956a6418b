/*
 * Reads the display height in pixels once, in the constructor; later changes in size are not seen.
 */
package com.telnonor.datefordrive.ui.time;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The screen size of an activity, in pixels.
 */
public class ScreenInfo {
	private int height;

	public ScreenInfo(Activity activity) {
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		height = metric.heightPixels;
	}

	public int getHeight() {
		return height;
	}
}
