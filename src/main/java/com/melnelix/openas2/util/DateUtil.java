package com.melnelix.openas2.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

	private DateUtil() {
	}

	/**
	 * The current time in GMT, in the given SimpleDateFormat pattern.
	 */
	public static String formatDate(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}
}
