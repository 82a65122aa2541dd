package oms3.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the simulation framework's date helpers, which can't be had: the forecast period,
 * ESP date and historical year values of the forecast tools.
 */
public class Dates {

    /**
     * "04-01/07-31" gives {"04-01", "07-31"}; a value with no '/' is a one-day period.
     */
    public static String[] splitDuration(String duration) {
        int slash = duration.indexOf('/');
        if (slash < 0) {
            return new String[] { duration, duration };
        }
        return new String[] { duration.substring(0, slash), duration.substring(slash + 1) };
    }

    /**
     * yyyy-MM-dd dates separated by blanks, commas or '/'.
     */
    public static Date[] parseESPDates(String dates) throws ParseException {
        String[] values = dates.trim().split("[\\s,/]+");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Date[] d = new Date[values.length];
        for (int i = 0; i < values.length; i++) {
            d[i] = f.parse(values[i]);
        }
        return d;
    }

    /**
     * "1981-2010" gives {1981, 2010}.
     */
    public static int[] parseHistoricalYears(String years) {
        String[] y = years.trim().split("\\s*-\\s*");
        return new int[] { Integer.parseInt(y[0]), Integer.parseInt(y[1]) };
    }
}
