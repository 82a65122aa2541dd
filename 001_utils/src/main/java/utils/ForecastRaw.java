/*
 * Turns an ESP summary's ensemble of flow traces into forecast volumes at seven exceedance levels
 * for each configured period, writing one table per period to a new timestamped CSV in the
 * forecast folder. Callers set the folder and summary path (periods default to 04-01 05-01 06-01)
 * and then call run. For each period, run checks the dates against the summary's trace range, sums
 * every trace over the period into acre-feet, sorts the ensemble and reads the seven levels as the
 * raw row. When a regcoeff CSV dated within a month of the selected ESP date holds a table for the
 * period, each of its rows adds a debiased row, back-transformed by the row's name.
 */
package utils;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import oms3.io.CSProperties;
import oms3.io.CSTable;
import oms3.io.DataIO;
import oms3.io.MemoryTable;
import oms3.util.Dates;

public class ForecastRaw {

	String fcfolder;
	String espsummary;
	/**
	 * Whitespace, comma or semicolon separated list; each entry must give a start and end in MM-dd
	 * form that Dates.splitDuration can split.
	 */
	String fcPeriods = "04-01 05-01 06-01";

	public void setFcFolder(String fcFolder) {
		this.fcfolder = fcFolder;
	}

	public void setEspsummary(String espsummary) {
		this.espsummary = espsummary;
	}

	public void setFcPeriods(String fcPeriods) {
		this.fcPeriods = fcPeriods;
	}

	/**
	 * Creates the output file before the loop, so a failure in any period leaves a file holding
	 * only the tables written so far; the writer is closed in either case.
	 */
	public void run() throws IOException, ParseException {

		File fcf = new File(fcfolder);
		if (fcf.exists()) {
			if (!fcf.isDirectory()) {
				throw new IllegalArgumentException("Forecast folder is not directory: " + fcf);
			}
		} else {
			fcf.mkdirs();
		}
		// The timestamp has minute precision, so two runs in the same minute write to the same
		// name and the later one truncates the earlier.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HHmm");
		SimpleDateFormat checkdate = new SimpleDateFormat("MM-dd");

		// new file for every forecast run. do not append
		File fc = new File(fcfolder, "forecast_" + df.format(new Date()) + ".csv");
		PrintWriter w = new PrintWriter(new FileWriter(fc));

		// foreach given start, end date of forecast duration,
		// compute the raw forecast probabilities.
		String[] starts = fcPeriods.split("[\\s,;]+");
		try {
		for (String fc_date : starts) {

			String[] d = Dates.splitDuration(fc_date);
			String start_fc_date = d[0];
			String end_fc_date = d[1];

			// Parsing only checks the MM-dd form; the results are not used.
			checkdate.parse(start_fc_date);
			checkdate.parse(end_fc_date);

			// the summary file.
			File esp_sum = new File(espsummary);
			if (!esp_sum.exists() || !esp_sum.canRead()) {
				throw new RuntimeException("ESP output does not exist: " + espsummary);
			}

			// The summary is reopened and parsed again for each period.
			CSProperties esp_table = DataIO.properties(esp_sum, "esp");
			String histyears = esp_table.getInfo().get("historical_years");
			String espdates = esp_table.getInfo().get("esp_dates");
			// the esp trace date selected for forecast
			Date[] dates = Dates.parseESPDates(espdates);
			// The second ESP date, as MM-dd, picks which regcoeff file is used.
			String fc_sel = checkdate.format(dates[1]);
			// retrieve years used for historical trace
			int[] yrs = Dates.parseHistoricalYears(histyears);
			// too short for regression ?
			if ((yrs[1] - yrs[0]) < 20) {
				// The span is end year minus start year, so 1990 to 2009 gives 19 and is rejected,
				// while 1990 to 2010 passes.
				throw new RuntimeException("Less than least 20 years of historical data: '" + histyears
						+ "'. cannot compute forecast probabilities.");
			}

			CSTable trace_table = DataIO.table(esp_sum, "esp-traces");

			String fc_start = trace_table.getInfo().get("date_start");
			String fc_end = trace_table.getInfo().get("date_end");

			SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd");

			Date start_date_file = df3.parse(fc_start); // Year in file
			Calendar cal = new GregorianCalendar();
			cal.setTime(start_date_file);
			int year = cal.get(Calendar.YEAR);
			// Period dates take the year of the trace table's date_start, so a period that crosses
			// into the next calendar year gets the wrong year.
			Date start_date = df3.parse(year + "-" + start_fc_date); // Forecast beginning (same year as file)
			Date end_date = df3.parse(year + "-" + end_fc_date);

			// check if forecast duration is present
			// in esp summary.

			if (!ESPDateTime.dateWithinDuration(start_date, ESPDateTime.toDate(fc_start), ESPDateTime.toDate(fc_end))) {

				// Both the start and the end of the period must fall inside the trace table's date
				// range, or the run stops.
				System.err.println("summary File " + espsummary);
				System.err.println("FC date  " + fc_date);
				System.err.println(start_date + " " + fc_start + " " + fc_end);

				throw new RuntimeException("Check 'esp_dates' and 'fcst_periods' config. They do not work together!");
			}
			if (!ESPDateTime.dateWithinDuration(end_date, ESPDateTime.toDate(fc_start), ESPDateTime.toDate(fc_end))) {

				System.err.println("summary File " + espsummary);
				System.err.println(end_date + " " + fc_start + " " + fc_end);
				System.err.println("FC date  " + fc_date);

				throw new RuntimeException("Check 'esp_dates' and 'fcst_periods' config. They do not work together!");
			}

			// Column 1 of the trace table holds the dates used for the slice.
			int[] rowsStartEndT = DataIO.sliceByTime(trace_table, 1, start_date, end_date);
			// slice rows for the forecast[begin_date, end_date]
			List<String[]> rowsT = DataIO.extractRows(trace_table, rowsStartEndT[0], rowsStartEndT[1]);

			// The first two columns are not traces, so a table with N columns yields N-2 volumes;
			// an empty slice makes get(0) throw.
			double[] fcstvol_acft = new double[rowsT.get(0).length - 2];

			// sum each forecast trace row.
			for (int col = 0; col < fcstvol_acft.length; col++) {
				double sum = 0;
				for (int row = 0; row < rowsT.size(); row++) {
					// Each trace column is summed over every row in the slice, then scaled once by
					// the conversion factor.
					sum += Double.parseDouble(rowsT.get(row)[col + 2]);
				}
				// convert daily flow sums to acre-feet.
				fcstvol_acft[col] = sum * RegCoeffDebias.CFS_DAYS_TO_ACRE_FEET;
			}

			// sort and create probability steps
			Arrays.sort(fcstvol_acft);
			// Plotting positions after sorting ascending: with 4 traces pe is 0.8, 0.6, 0.4, 0.2,
			// so the smallest volume gets the highest exceedance.
			double[] pe = new double[fcstvol_acft.length];
			for (int i = 0; i < pe.length; i++) {
				pe[i] = 1 - (i + 1) / (double) (pe.length + 1);
			}

			// Index 0 holds the .95 level and index 6 the .05 level; the raw row below writes them
			// in reverse so the 5% column gets the .05 value.
			double[] fcst_prob = new double[7];
			fcst_prob[0] = DebiasUtils.getFcstProb(fcstvol_acft, pe, .95);
			fcst_prob[1] = DebiasUtils.getFcstProb(fcstvol_acft, pe, .90);
			fcst_prob[2] = DebiasUtils.getFcstProb(fcstvol_acft, pe, .70);
			fcst_prob[3] = DebiasUtils.median(fcstvol_acft, pe);
			fcst_prob[4] = DebiasUtils.getFcstProb(fcstvol_acft, pe, .30);
			fcst_prob[5] = DebiasUtils.getFcstProb(fcstvol_acft, pe, .10);
			fcst_prob[6] = DebiasUtils.getFcstProb(fcstvol_acft, pe, .05);

			MemoryTable table = new MemoryTable();
			table.setName("esp-forecasts_" + start_fc_date + "/" + end_fc_date);
			table.getInfo().put("description", "raw (and debiased) forecasts");
			table.getInfo().put("fcast_period", start_fc_date + "/" + end_fc_date);
			table.getInfo().put("esp_dates", espdates);
			table.getInfo().put("created_at", new Date().toString());
			table.getInfo().put("created_by", System.getProperty("user.name"));
			table.getInfo().put("summary_file", espsummary.replace('\\', '/'));
			// The empty first header is the label column that holds raw or the debias row names.
			table.setColumns(new String[] { "", "5%", "10%", "30%", "50%", "70%", "90%", "95%" });

			// Values are rounded to whole acre-feet.
			NumberFormat f = new DecimalFormat("#0");
			// add first row
			table.addRow(new Object[] { "raw", f.format(fcst_prob[6]), f.format(fcst_prob[5]),
					f.format(fcst_prob[4]), f.format(fcst_prob[3]), f.format(fcst_prob[2]), f.format(fcst_prob[1]),
					f.format(fcst_prob[0]) });

			// check closest regcoef file
			File rcFile = findClosestRegcoefFile(new File(fcfolder), fc_sel);
			// With no regcoeff file near the selected date, only the raw row is written for this
			// period.
			if (rcFile != null) {

				// check for the correct table
				if (DataIO.tableExists("regcoeff_" + start_fc_date + "/" + end_fc_date, rcFile)) {

					table.getInfo().put("regcoef_file", rcFile.toString().replace('\\', '/'));

					System.out.println("Using closest regcoeff file " + rcFile + " for " + fc_sel + ", selecting table "
							+ "regcoeff_" + start_fc_date + "/" + end_fc_date);

					CSTable t = DataIO.table(rcFile, "regcoeff_" + start_fc_date + "/" + end_fc_date);
					for (String[] row : t.rows()) {
						// Each regcoeff row gives a name in column 1, slope in 2, intercept in 3
						// and standard error in 5.
						String name = row[1];
						double slope_50 = Double.parseDouble(row[2]);
						double incpt_50 = Double.parseDouble(row[3]);
						double stderr_50 = Double.parseDouble(row[5]);
	
						// The median raw volume goes through the regression; each band is mean
						// plus or minus a standard normal quantile times the standard error. For
						// median 100000, slope 0.9, intercept 5000 and stderr 10000, mean is 95000
						// and deb_5 is about 111449.
						double mean = fcst_prob[3] * slope_50 + incpt_50;
						double deb_5 = mean + 1.6448536251336814 * stderr_50;
						double deb_95 = mean - 1.6448536251336814 * stderr_50;
						double deb_10 = mean + 1.2815515641401563 * stderr_50;
						double deb_90 = mean - 1.2815515641401563 * stderr_50;
						double deb_30 = mean + 0.5244005132792953 * stderr_50;
						double deb_70 = mean - 0.5244005132792953 * stderr_50;
	
						// The row name picks the back-transform: 50% is used as is, 50%_sqrt is
						// squared, 50%_cubrt is cubed and 50%_nlg is exponentiated, applied to the
						// mean and every band.
						if (name.equals("50%")) {
	
							table.addRow(new Object[] { "debias_notran", f.format(deb_5), f.format(deb_10),
									f.format(deb_30), f.format(mean), f.format(deb_70), f.format(deb_90),
									f.format(deb_95) });
	
						} else if (name.equals("50%_sqrt")) {
							// sqrt
							mean *= mean;
							deb_5 *= deb_5;
							deb_95 *= deb_95;
							deb_10 *= deb_10;
							deb_90 *= deb_90;
							deb_30 *= deb_30;
							deb_70 *= deb_70;
	
							table.addRow(new Object[] { "debias_sqrt", f.format(deb_5), f.format(deb_10),
									f.format(deb_30), f.format(mean), f.format(deb_70), f.format(deb_90),
									f.format(deb_95) });
	
						} else if (name.equals("50%_cubrt")) {
							// cube root
							mean = mean * mean * mean;
							deb_5 = deb_5 * deb_5 * deb_5;
							deb_95 = deb_95 * deb_95 * deb_95;
							deb_10 = deb_10 * deb_10 * deb_10;
							deb_90 = deb_90 * deb_90 * deb_90;
							deb_30 = deb_30 * deb_30 * deb_30;
							deb_70 = deb_70 * deb_70 * deb_70;
	
							table.addRow(new Object[] { "debias_cubrt", f.format(deb_5), f.format(deb_10),
									f.format(deb_30), f.format(mean), f.format(deb_70), f.format(deb_90),
									f.format(deb_95) });
	
						} else if (name.equals("50%_nlg")) {
							// natural log
							mean = Math.exp(mean);
							deb_5 = Math.exp(deb_5);
							deb_95 = Math.exp(deb_95);
							deb_10 = Math.exp(deb_10);
							deb_90 = Math.exp(deb_90);
							deb_30 = Math.exp(deb_30);
							deb_70 = Math.exp(deb_70);
	
							table.addRow(new Object[] { "debias_nlg", f.format(deb_5), f.format(deb_10),
									f.format(deb_30), f.format(mean), f.format(deb_70), f.format(deb_90),
									f.format(deb_95) });
						} else {
							// A row with an unknown name adds nothing to the table.
							System.out.println("no match on transformation regcoeffs");
						}
					}
				} else {
					System.out.println("No regcoeff file found within " + start_fc_date + " +- 31 days.");
				}
			}
			// One table is printed per period, in the order the periods are listed.
			DataIO.print(table, w);
		}
		} finally {
			w.close();
		}
		System.out.println("Created forecast: " + fc);
	}

	
	/*
	 * Finds the closest regcoeff file within 31 days of the given date.
	 */
	private static File findClosestRegcoefFile(File folder, String start_fc_date) throws ParseException {
		// An MM-dd pattern with no year parses into 1970, so the day steps below follow that
		// year's calendar.
		SimpleDateFormat MMdd = new SimpleDateFormat("MM-dd");
		File[] rc_files = folder.listFiles(filter);
		// Returns null when the folder cannot be listed or holds no regcoeff CSV.
		if (rc_files == null || rc_files.length == 0) {
			return null;
		}
		List<String> m = new ArrayList<String>();
		for (File file : rc_files) {
			m.add(file.getName());
		}

		Calendar neg_cal = new GregorianCalendar();
		Calendar pos_cal = new GregorianCalendar();

		// Example for 04-01: step 0 checks regcoeff_04-01.csv, step 1 checks 04-02 before 03-31,
		// and so on, reaching up to 30 days either side.
		Date d = MMdd.parse(start_fc_date);
		neg_cal.setTime(d);
		pos_cal.setTime(d);

		for (int i = 0; i < 31; i++) {
			// prefer the later date
			String rc_file = "regcoeff_" + MMdd.format(pos_cal.getTime()) + ".csv";
			if (m.contains(rc_file)) {
				return new File(folder, rc_file);
			} else {
				rc_file = "regcoeff_" + MMdd.format(neg_cal.getTime()) + ".csv";
				if (m.contains(rc_file)) {
					return new File(folder, rc_file);
				}
			}
			// Both calendars move one day per step, so the search widens evenly in both
			// directions.
			pos_cal.add(Calendar.DATE, 1);
			neg_cal.add(Calendar.DATE, -1);
		}
		return null;
	}

	/**
	 * Shared by findClosestRegcoefFile; it keeps only names of the form regcoeff_*.csv.
	 */
	static FilenameFilter filter = new FilenameFilter() {
		@Override
		public boolean accept(File directory, String fileName) {
			return fileName.endsWith(".csv") && fileName.startsWith("regcoeff_");
		}
	};

}
