package com.telnonor.datefordrive.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/**
	 * The local date and time of a Unix time in milliseconds, e.g. "2015-06-01 08:30".
	 */
	public static String formatGMTUnixTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}
}
