package utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date checks of the ESP forecast periods.
 */
public class ESPDateTime {

	/**
	 * A yyyy-MM-dd date, as in the tables' date_start and date_end.
	 */
	public static Date toDate(String date) throws ParseException {
		// Parsed in the default time zone, at midnight, so a date equal to start or end counts as
		// within.
		return new SimpleDateFormat("yyyy-MM-dd").parse(date);
	}

	/**
	 * True when date lies within [start, end], both ends included.
	 */
	public static boolean dateWithinDuration(Date date, Date start, Date end) {
		return !date.before(start) && !date.after(end);
	}
}
