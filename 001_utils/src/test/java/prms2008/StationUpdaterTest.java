/*
 * Writes a ten-day obs table and drives StationUpdater1 and StationUpdater2 through reflection on
 * the same public fields. Each one's execute is called until moreData turns false, and every day's
 * tmin, tmax, hru_ppt and runoff are recorded as a string. Both updaters must give identical
 * lists. Both must also fail on their first execute when the table has no tmin column.
 */
package prms2008;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both station updaters, run the way their main runs them.
 */
public class StationUpdaterTest {

    @TempDir
    File tmp;

    /** An obs table of September 28 to October 7, 2006: day d has tmin d and d+100, tmax d+10 and d+110. */
    private File data(String header) throws Exception {
        File f = new File(tmp, "data_all_hru.csv");
        PrintWriter w = new PrintWriter(f);
        w.println("@T, obs\n date_start, 2006-09-28\n date_end, 2006-10-07");
        w.println("@H, date, " + header + "\n format, yyyy-MM-dd");
        for (int i = 0; i < 10; i++) {
            // The month is zero-based and the day is lenient: i = 3 gives September 31, which
            // becomes October 1, so the table runs through October 7.
            Calendar c = new GregorianCalendar(2006, 8, 28 + i);
            int d = c.get(Calendar.DAY_OF_MONTH);
            // Values are derived from the day of month, so the rows for September 28 to 30 carry
            // 28 to 30. Those rows must be skipped, or the first day would not show 1.
            w.println("," + new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + ", " + d + ", " + (d + 100) + ", "
                    + (d + 10) + ", " + (d + 110) + ", " + d / 10.0 + ", " + d * 2);
        }
        w.close();
        return f;
    }

    private static List<String> run(Object u) throws Exception {
        Class<?> c = u.getClass();
        // With start October 1 and end October 5, five of the ten rows are read.
        c.getField("startTime").set(u, new GregorianCalendar(2006, 10 - 1, 1));
        c.getField("endTime").set(u, new GregorianCalendar(2006, 10 - 1, 5));
        List<String> days = new ArrayList<String>();
        // execute runs once before moreData is read, so the first row is recorded.
        // ObsDist1.hasMoreData turns false once the date read is no longer before the end, here
        // after October 5.
        do {
            c.getMethod("execute").invoke(u);
            Calendar date = (Calendar) c.getField("date").get(u);
            days.add(new SimpleDateFormat("MM-dd").format(date.getTime()) + " " + Arrays.toString((double[]) c.getField("tmin").get(u))
                    + Arrays.toString((double[]) c.getField("tmax").get(u)) + Arrays.toString((double[]) c.getField("hru_ppt").get(u))
                    + Arrays.toString((double[]) c.getField("runoff").get(u)));
        } while ((Boolean) c.getField("moreData").get(u));
        return days;
    }

    @Test
    public void bothGiveEachDayFromStartToEnd() throws Exception {
        StationUpdater1 u1 = new StationUpdater1();
        StationUpdater2 u2 = new StationUpdater2();
        // tmin and tmax each appear twice in the header, so each maps to two columns.
        u1.inputFile = u2.inputFile = data("tmin, tmin, tmax, tmax, precip, runoff");
        List<String> days = run(u1);
        assertEquals(5, days.size());
        // For October 1, d = 1 gives tmin 1 and 101, tmax 11 and 111, precip 1 / 10.0 = 0.1 and
        // runoff 1 × 2 = 2.
        assertEquals("10-01 [1.0, 101.0][11.0, 111.0][0.1][2.0]", days.get(0));
        assertEquals("10-05 [5.0, 105.0][15.0, 115.0][0.5][10.0]", days.get(4));
        assertEquals(days, run(u2));
    }

    @Test
    public void aTableWithoutTminFails() throws Exception {
        StationUpdater1 u1 = new StationUpdater1();
        StationUpdater2 u2 = new StationUpdater2();
        u1.inputFile = u2.inputFile = data("tmn, tmn, tmax, tmax, precip, runoff");
        // Because of "tmn", DataIO.columnIndexes finds no tmin column, so ObsDist1.create throws
        // its "no column(s)" message.
        assertEquals("no column(s) for tmin", assertThrows(IllegalArgumentException.class, u1::execute).getMessage());
        assertEquals("no column(s) for tmin", assertThrows(IllegalArgumentException.class, u2::execute).getMessage());
    }
}
