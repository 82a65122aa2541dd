package prms2008;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import oms3.io.CSTable;
import oms3.io.DataIO;

/**
 * Reads the values of the columns of one name from a table, one row per call, starting at the
 * first row on or after the start date.
 */
public class ObsDist1 {

    private SimpleDateFormat f;
    private int[] idx;
    private double[] values;
    private Iterator<String[]> rows;
    private Calendar start;
    private Calendar end;
    private Calendar date = new GregorianCalendar();
    private boolean started;

    /**
     * spec is <data file>/<table>/<column>, e.g. data_all_hru.csv/obs/tmin: the obs table of
     * that file, the columns named tmin.
     */
    public static ObsDist1 create(String spec, Calendar start, Calendar end) throws IOException {
        int column = spec.lastIndexOf('/');
        // The table name lies between the last two slashes; everything before the second-to-last
        // slash is the file path, so the path may hold slashes of its own.
        int table = spec.lastIndexOf('/', column - 1);
        String name = spec.substring(column + 1);
        CSTable t = DataIO.table(new File(spec.substring(0, table)), spec.substring(table + 1, column));
        ObsDist1 d = new ObsDist1();
        d.idx = DataIO.columnIndexes(t, name);
        if (d.idx.length == 0) {
            throw new IllegalArgumentException("no column(s) for " + name);
        }
        // Column 1 holds the date.
        d.f = DataIO.lookupDateFormat(t, 1);
        d.values = new double[d.idx.length];
        d.rows = t.rows().iterator();
        d.start = start;
        d.end = end;
        return d;
    }

    /**
     * Reads the next row and returns its values; past the last row the values and date stay.
     */
    public double[] nextRow() throws ParseException {
        String[] row = null;
        // The first call skips rows dated before start. If no row reaches start, rows.next()
        // throws NoSuchElementException.
        if (!started) {
            started = true;
            do {
                row = rows.next();
                date.setTime(f.parse(row[1]));
            } while (date.before(start));
        } else if (rows.hasNext()) {
            row = rows.next();
            date.setTime(f.parse(row[1]));
        }
        if (row != null) {
            // The same array is filled and returned on every call, so a caller keeping it sees the
            // next row's values.
            DataIO.rowDoubleValues(row, idx, values);
        }
        return values;
    }

    /**
     * The date of the row last read.
     */
    public Calendar getDate() {
        return date;
    }

    /**
     * True while that date is before the end date and rows remain.
     */
    public boolean hasMoreData() {
        // A row dated on the end date ends the data even if more rows follow.
        return date.before(end) ? rows.hasNext() : false;
    }
}
