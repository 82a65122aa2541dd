/*
 * Supplies one time step of station observations per execute() call, reading four series (tmin,
 * tmax, precip, runoff) through ObsDist1 readers found under inputFile's path plus "/obs/<name>".
 * The readers are created on the first call from startTime and endTime, so inputFile and both
 * times must be set before that call. Each call advances all four readers by one row, but date and
 * moreData come only from the precipitation reader. main calls execute until moreData turns false
 * and prints the elapsed milliseconds.
 */
package prms2008;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import oms3.annotations.Bound;
import oms3.annotations.Description;
import oms3.annotations.Execute;
import oms3.annotations.In;
import oms3.annotations.Out;
import oms3.annotations.Role;
import oms3.annotations.Unit;

public class StationUpdater1 {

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
     * These stay null until the first execute, and rtmin == null is the test for the first call.
     */
    private ObsDist1 rtmin;
    private ObsDist1 rtmax;
    private ObsDist1 rprecip;
    private ObsDist1 rrunoff;

    @Execute
    public void execute() throws Exception {
        if (rtmin == null) {
            rtmin = ObsDist1.create(inputFile.toString() + "/obs/tmin", startTime, endTime);
            rtmax = ObsDist1.create(inputFile.toString() + "/obs/tmax", startTime, endTime);
            rprecip = ObsDist1.create(inputFile.toString() + "/obs/precip", startTime, endTime);
            rrunoff = ObsDist1.create(inputFile.toString() + "/obs/runoff", startTime, endTime);
            // deltim, route_on and newday are set once here and not changed by later calls.
            deltim = 24d;
            route_on = 0;
            newday = 1;
        }
        // Each call takes exactly one row from every reader, whatever the other readers report
        // about remaining data.
        tmin = rtmin.nextRow();
        tmax = rtmax.nextRow();
        hru_ppt = rprecip.nextRow();
        runoff = rrunoff.nextRow();
        // Date and the end test follow rprecip only, so the other series are not checked for
        // running out first.
        date = rprecip.getDate();
        moreData = rprecip.hasMoreData();
    }

    public static void main(String[] args) throws Exception {
        StationUpdater1 u = new StationUpdater1();
        u.inputFile = new File("/od/projects/nwcc2013/trunk/nwcc2013/simulation/teton/data/io/data_all_hru.csv");
        // Calendar months are zero-based, so 10 - 1 selects October and 9 - 1 selects September.
        u.startTime = new GregorianCalendar(2006, 10 - 1, 1);
        u.endTime = new GregorianCalendar(2011, 9 - 1, 30);

        long start = System.currentTimeMillis();
        // The first call sets up the readers and emits the first row, and the loop continues only
        // while moreData is true.
        u.execute();
        while (u.moreData) {
            u.execute();
        }
        long end = System.currentTimeMillis();
        System.out.println((end - start));
    }
    }
