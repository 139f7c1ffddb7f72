/*
 * Reformats stored feed dates for display with Indonesian month names, falling back to the raw
 * text.
 */
package com.obvenor.islamjawab;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormat {

	private static final Locale INDONESIAN = new Locale("in", "ID");

	/**
	 * Turns an Atom date-time such as 2012-06-01T08:00:00+07:00 into "1 Juni 2012", the day as
	 * written. A value it cannot read is returned as it came.
	 */
	public static String parse(String str) {
		SimpleDateFormat atom = new SimpleDateFormat("yyyy-MM-dd", INDONESIAN);
		// Non-lenient, so impossible values such as month 13 fail instead of rolling over.
		atom.setLenient(false);
		try {
			// parse reads only the leading yyyy-MM-dd, so the time and offset after it are ignored
			// and cannot shift the day.
			return new SimpleDateFormat("d MMMM yyyy", INDONESIAN).format(atom.parse(str));
		} catch (ParseException e) {
			return str;
		}
	}
}
