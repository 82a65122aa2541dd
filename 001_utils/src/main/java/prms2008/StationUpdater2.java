/*
 * Reads the "obs" section of a CSV table with DataIO and emits one row per execute() call into
 * tmin, tmax, hru_ppt and runoff, with date parsed from column 1. The first call, detected by
 * runoff still being null, finds the columns for each variable and requires date_start and
 * date_end in the table info. It then picks the window (startTime/endTime if both are non-null,
 * otherwise the table's dates), allocates the output arrays and skips rows dated before the window
 * start. Later calls emit the next row if there is one. moreData stays true while date is before
 * the window end and rows remain.
 */
package prms2008;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import oms3.annotations.Bound;
import oms3.annotations.Description;
import oms3.annotations.Execute;
import oms3.annotations.In;
import oms3.annotations.Out;
import oms3.annotations.Role;
import oms3.annotations.Unit;
import oms3.io.CSTable;
import oms3.io.DataIO;

public class StationUpdater2 {

    @Role(Role.PARAMETER)
    @Description("Start of simulation")
    @In
    public Calendar startTime = new GregorianCalendar();
    @Role(Role.PARAMETER)
    @Description("End of simulation")
    @In
    public Calendar endTime = new GregorianCalendar();
    @Role(Role.PARAMETER)
    @In
    public File inputFile;
    @Out
    public Calendar date = new GregorianCalendar();
    @Description("Measured monthly total precipitation at each rain gage")
    @Unit("inches")
    @Bound("nrain")
    @Out
    public double[] hru_ppt;
    @Description("Measured monthly mean minimum temperature at each measurement station")
    @Unit("degrees")
    @Bound("ntemp")
    @Out
    public double[] tmin;
    @Description("Measured monthly mean maximum temperature at each measurement station")
    @Unit("degrees")
    @Bound("ntemp")
    @Out
    public double[] tmax;
    @Description("Measured daily streamflow at each stream gage")
    @Unit("inches")
    @Bound("nobs")
    @Out
    public double[] runoff;
    @Description("Length of the time step")
    @Unit("hours")
    @Out
    public double deltim;
    @Description("Switch signifying the start of a new day (0=no;  1=yes)")
    @Out
    public int newday;
    @Description("Kinematic routing switch (0=daily; 1=storm period)")
    @Out
    public int route_on;
    @Out
    public boolean moreData;
    /**
     * This format comes from DataIO.lookupDateFormat for column 1 and parses both the info dates
     * and row[1].
     */
    private SimpleDateFormat f;
    /**
     * Index arrays for the columns of each variable; their lengths set the sizes of the output
     * arrays.
     */
    private int[] idx_tmin;
    private int[] idx_tmax;
    private int[] idx_precip;
    private int[] idx_runoff;
    private Calendar startTime_;
    private Calendar endTime_;
    private Iterator<String[]> rows;

    @Execute
    public void execute() throws Exception {
        String[] row = null;
        // runoff is assigned only during setup, so a null value marks the first call.
        if (runoff == null) {
            // first call init station info
            CSTable table = DataIO.table(inputFile, "obs");
            f = DataIO.lookupDateFormat(table, 1);

            idx_tmin = DataIO.columnIndexes(table, "tmin");
            // Every variable must match at least one column, otherwise setup fails before any row
            // is read.
            if (idx_tmin == null || idx_tmin.length
                    == 0) {
                throw new IllegalArgumentException("no column(s) for tmin");
            }
            idx_tmax = DataIO.columnIndexes(table, "tmax");
            if (idx_tmax == null || idx_tmax.length
                    == 0) {
                throw new IllegalArgumentException("no column(s) for tmax");
            }
            idx_precip = DataIO.columnIndexes(table, "precip");
            if (idx_precip == null || idx_precip.length
                    == 0) {
                throw new IllegalArgumentException("no column(s) for precip");
            }
            idx_runoff = DataIO.columnIndexes(table, "runoff");
            if (idx_runoff == null || idx_runoff.length
                    == 0) {
                throw new IllegalArgumentException("no column(s) for runoff");
            }

            // check start & end date
            String startDate = table.getInfo().get("date_start");
            if (startDate == null) {
                throw new RuntimeException("Missing start date: date_start");
            }
            String endDate = table.getInfo().get("date_end");
            if (endDate == null) {
                throw new RuntimeException("Missing end date: date_end");
            }

            // Both fields start out as new GregorianCalendar objects, so the table's dates are
            // used only if a caller set one of them to null.
            if (startTime != null && endTime != null) {
                startTime_ = startTime;
                endTime_ = endTime;
            } else {
                startTime_ = new GregorianCalendar();
                endTime_ = new GregorianCalendar();
                startTime_.setTime(f.parse(startDate));
                endTime_.setTime(f.parse(endDate));
            }


            // date starts at the table's first date, so the skip loop below runs only when that
            // date is before the window start.
            date.setTime(f.parse(startDate));
            rows = table.rows().iterator();

            tmin = new double[idx_tmin.length];
            tmax = new double[idx_tmax.length];
            hru_ppt = new double[idx_precip.length];
            runoff = new double[idx_runoff.length];

            deltim = 24d;
            route_on = 0;
            newday = 1;

            // Reads rows until one is dated at or after startTime_. For example, with daily rows
            // and a window starting two days after date_start, it reads three rows and stops on
            // the third. An exhausted iterator makes next() throw NoSuchElementException.
            while (date.before(startTime_)) {
                row = rows.next();
                date.setTime(f.parse(row[1]));
            }
            // When date_start is not before the window start, the loop read nothing, so the first
            // row is taken here.
            if (row == null) {
                row = rows.next();
                date.setTime(f.parse(row[1]));
            }
            // The arrays allocated above are passed as targets, and every later call writes into
            // the same array objects.
            DataIO.rowDoubleValues(row, idx_tmin, tmin);
            DataIO.rowDoubleValues(row, idx_tmax, tmax);
            DataIO.rowDoubleValues(row, idx_precip, hru_ppt);
            DataIO.rowDoubleValues(row, idx_runoff, runoff);

        } else {
            // Once rows run out, the outputs and date keep the last row's values.
            if (rows.hasNext()) {
                row = rows.next();
                date.setTime(f.parse(row[1]));
                DataIO.rowDoubleValues(row, idx_tmin, tmin);
                DataIO.rowDoubleValues(row, idx_tmax, tmax);
                DataIO.rowDoubleValues(row, idx_precip, hru_ppt);
                DataIO.rowDoubleValues(row, idx_runoff, runoff);
            }
        }
        moreData = checkMoreData();
    }

    /**
     * Returns false as soon as date is not before endTime_, even if rows remain. A row dated
     * exactly at endTime_ is still emitted, but it ends the run.
     */
    private boolean checkMoreData() {
        return date.before(endTime_) ? rows.hasNext() : false;
    }

    public static void main(String[] args) throws Exception {
        StationUpdater2 u = new StationUpdater2();
        u.inputFile = new File("/od/projects/nwcc2013/trunk/nwcc2013/simulation/teton/data/io/data_all_hru.csv");
        u.startTime = new GregorianCalendar(2006, 10 - 1, 1);
        u.endTime = new GregorianCalendar(2011, 9 - 1, 30);

        long start = System.currentTimeMillis();
        // The first call does the setup and emits the first row, and the loop stops when
        // checkMoreData returns false.
        u.execute();
        while (u.moreData) {
            u.execute();
        }
        long end = System.currentTimeMillis();
        System.out.println((end - start));
    }
    }
