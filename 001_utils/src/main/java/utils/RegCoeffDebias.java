/*
 * Builds linear-regression coefficient tables from a folder of per-year ESP runs, one table per
 * forecast window, using a leave-one-out scheme. For each window, every year's summary.csv is read
 * and that year's own trace is dropped. The remaining traces are summed over the window and their
 * median volume is taken. The observed volume for the same window is summed as well. Observed
 * volumes, raw and square-root, cube-root and log transformed, are then regressed on the median
 * forecasts, and each window's table is appended to one output file.
 */
package utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import oms3.Conversions;
import oms3.io.CSTable;
import oms3.io.DataIO;
import oms3.io.MemoryTable;
import oms3.util.Dates;
import oms3.util.Statistics;

/**
 * The class prepares regression coefficient files that can be used later 
 * for Linear Regression debiasing. Through cross validation, regression coefficients are calculated for their folder containing
 * esp output for individual years. 
 */


public class RegCoeffDebias {

	/**
	 * One cfs flowing for a day is 86400 cubic feet, and 86400 / 43560 gives this number of
	 * acre-feet.
	 */
	static final double CFS_DAYS_TO_ACRE_FEET = 1.9834710743801653;

	/**
	 * The three setters must all be called before run, since run reads every one of these fields.
	 */
	String outputFolder;
	String regcoeffFile;
	String fcDates;
	
	public void setOuputFolder(String outputFolder) {
		this.outputFolder = outputFolder;		
	}
	
	
	public void setRegcoeffFile(String regcoeffFile) {
		this.regcoeffFile = regcoeffFile;		
	}
	
	public void setFcDates(String fcDates) {
		this.fcDates = fcDates;		
	}
	
	
	public void run() throws IOException, ParseException {
		String fc_start="?";

		// The parent directory of the coefficient file is created before the input folder is
		// checked, so it may exist even when run then fails.
		File regFile = new File(regcoeffFile);
		if (regFile.getParentFile() != null)
			regFile.getParentFile().mkdirs();
		
		if (outputFolder == null || outputFolder.isEmpty())
			throw new IllegalArgumentException("no esp output folder");

		File outDir = new File(outputFolder);
		if (!outDir.exists() || !outDir.canRead() || !outDir.isDirectory()) {
			throw new IllegalArgumentException("Invalid output folder "+outDir);
		}
	
		File[] espFolders = outDir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});

		if (espFolders == null || espFolders.length == 0) {
			throw new IllegalArgumentException("No esp output found in " + outDir);
		}

		double[] fcst_50, obs_fcst, obs_fcst_sqrt, obs_fcst_cubrt, obs_fcst_nlg;
		fcst_50 = new double[espFolders.length];
		obs_fcst = new double[espFolders.length];
		obs_fcst_sqrt = new double[espFolders.length];
		obs_fcst_cubrt = new double[espFolders.length];
		obs_fcst_nlg = new double[espFolders.length];

		// The list is backed by the array and sorted by path, so slot i of every volume array
		// refers to the same year folder in each window.
		List<File>folders = Arrays.asList(espFolders);
		Collections.sort(folders);

		// The writer is opened once and closed in the finally block, so a failing window still
		// closes it after earlier tables were printed.
		PrintWriter writer = new PrintWriter(new FileWriter(regFile));
		SimpleDateFormat checkdate = new SimpleDateFormat("MM-dd");

		// Windows may be separated by whitespace, commas or semicolons, and each one is split into
		// a start and an end month-day.
		String starts[] = fcDates.split("[\\s,;]+");
		try {
		for (String fc_date : starts ) {

			String[] dates = Dates.splitDuration(fc_date);
			String start_fc_date = dates[0];
			String end_fc_date = dates[1];

			// These parses are done only to check the format: a malformed month-day throws
			// ParseException before any folder is read.
			checkdate.parse(start_fc_date);
			checkdate.parse(end_fc_date);

			int index = 0;
			for (File file : folders) {
				File result = new File(file, "summary.csv");
				if (!result.exists() || !result.canRead() || !result.isFile())
					throw new IllegalArgumentException("Not found or not accessible "
							+ result);
				System.out.println("Processing " + file);

				DataIO.properties(result, "esp");
				CSTable trace_table = DataIO.table(result, "esp-traces");
				CSTable obs_table = DataIO.table(result, "esp-obs");

				fc_start = trace_table.getInfo().get("date_start");

				SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd");
				Date start_date_file = df3.parse(fc_start);

				Calendar startCal = new GregorianCalendar();
				startCal.setTime(start_date_file);
				int year = startCal.get(Calendar.YEAR);

				// The window takes the year of the trace start, so date_start 1985-10-01 with
				// window 04-01 gives 1985-04-01 in that same year.
				Date start_date = df3.parse(year+"-"+start_fc_date);
				Date end_date = df3.parse(year+"-"+end_fc_date);

				Calendar excludeCal = Calendar.getInstance();
				excludeCal.setTime(start_date);
				String excludeYear = Integer.toString(excludeCal.get(Calendar.YEAR));				
				int excludeColumn =-1;
				// The trace column whose name equals the year is the one left out, which is what
				// makes the fit cross-validated.
				for (int i=0; i<=trace_table.getColumnCount(); i++) {
					if (trace_table.getColumnName(i).equals(excludeYear))
						{ excludeColumn = i; break;}
				}
				if (excludeColumn < 0)
					throw new IllegalArgumentException("No trace for " + excludeYear + " in " + result);
				int[] rowsStartEndT=DataIO.sliceByTime(trace_table, 1, start_date, end_date);
				List<String[]> rowsT = DataIO.extractRows(trace_table, rowsStartEndT[0], rowsStartEndT[1]);

				double[] fcstvol_cfsdays = new double[rowsT.get(0).length-2];
				double[] fcstvol_acft_tmp = new double[rowsT.get(0).length-2];
				double sum;

				for (int col=0; col<fcstvol_cfsdays.length; col++) {
					sum = 0;

					// The excluded column keeps a sum of zero here and is removed in the next
					// loop.
					if (excludeColumn != col+2) {
						for (int row=0; row<rowsT.size(); row++) {
							sum += Double.parseDouble(rowsT.get(row)[col+2]);
						}
					}
					fcstvol_acft_tmp[col]= sum*CFS_DAYS_TO_ACRE_FEET;
				}

				// One slot fewer because the excluded trace is dropped.
				double[] fcstvol_acft = new double[fcstvol_acft_tmp.length-1];
				int idx = 0;

				for (int i=0; i<fcstvol_acft_tmp.length; i++) {
					if (excludeColumn != i+2)
						fcstvol_acft[idx++] = fcstvol_acft_tmp[i];
				}

				// After the ascending sort, exceedance probabilities fall from high to low; with
				// four traces, pe is 0.8, 0.6, 0.4 and 0.2.
				Arrays.sort(fcstvol_acft);
				double[] pe = new double[fcstvol_acft.length];
				for (int i=0; i<pe.length; i++) {
					pe[i] = 1- (double) (i+1)/(pe.length+1) ;
				}
				fcst_50[index] = DebiasUtils.median(fcstvol_acft, pe);

				SimpleDateFormat df2 = new SimpleDateFormat("MM-dd");			
				String obs_start = df2.format(start_date);
				String obs_end = df2.format(end_date);

				// Re-parsing with MM-dd drops the year, so the observation table is sliced by
				// month and day only.
				start_date = df2.parse(obs_start);
				end_date = df2.parse(obs_end);
				
				int[] rowsStartEndO=DataIO.sliceByTime(obs_table, 1, start_date, end_date);
				List<String[]> rowsO = DataIO.extractRows(obs_table, rowsStartEndO[0], rowsStartEndO[1]);

				sum = 0;
				for (int row=0; row<rowsO.size(); row++) {
					// Observations are read from the column index found in the trace table, so
					// both tables must keep the year columns in the same positions.
					sum += Double.parseDouble(rowsO.get(row)[excludeColumn]);
				}
				obs_fcst[index++] = sum*CFS_DAYS_TO_ACRE_FEET;
			}

			// The arrays are reused for every window and fully overwritten, because index restarts
			// at zero for each one.
			for (int i=0; i<obs_fcst.length; i++) {
				obs_fcst_sqrt[i] = Math.sqrt(obs_fcst[i]);
				obs_fcst_cubrt[i] = Math.pow(obs_fcst[i], 1D/3);
				// A zero observed volume gives negative infinity here, and the log fit then
				// carries that value.
				obs_fcst_nlg[i] = Math.log(obs_fcst[i]);
			}

			MemoryTable table = new MemoryTable();
			table.setName("regcoeff_"+start_fc_date+"/"+end_fc_date);
			table.getInfo().put("description", "regression coefficients");
			table.getInfo().put("created_at", new Date().toString());
			table.getInfo().put("created_by", System.getProperty("user.name"));
			table.getInfo().put("fc_vol_50", Conversions.convert(fcst_50, String.class));
			table.getInfo().put("obs_vol", Conversions.convert(obs_fcst, String.class));
			table.getInfo().put("obs_vol_sqrt", Conversions.convert(obs_fcst_sqrt, String.class));
			table.getInfo().put("obs_vol_cubrt", Conversions.convert(obs_fcst_cubrt, String.class));
			table.getInfo().put("obs_vol_nlg", Conversions.convert(obs_fcst_nlg, String.class));

			table.setColumns(new String[] {"probability_of_exceedence","slope",  "intercept", "r2", "stderr"});

			double[] regCoef, regCoef_sqrt, regCoef_cubrt, regCoef_nlg;
			double stderr, stderr_sqrt, stderr_cubrt, stderr_nlg;

			// The table columns place element 1 as the slope, element 0 as the intercept and
			// element 2 as r2, and each standard error is computed from its own fit.
			regCoef = Statistics.linearReg(fcst_50, obs_fcst);
			stderr = Statistics.stderrReg(regCoef, obs_fcst, fcst_50);
			regCoef_sqrt = Statistics.linearReg(fcst_50, obs_fcst_sqrt);
			stderr_sqrt = Statistics.stderrReg(regCoef_sqrt, obs_fcst_sqrt, fcst_50);
			regCoef_cubrt = Statistics.linearReg(fcst_50, obs_fcst_cubrt);
			stderr_cubrt = Statistics.stderrReg(regCoef_cubrt, obs_fcst_cubrt, fcst_50);
			regCoef_nlg = Statistics.linearReg(fcst_50, obs_fcst_nlg);
			stderr_nlg = Statistics.stderrReg(regCoef_nlg, obs_fcst_nlg, fcst_50);

			table.addRow(new Object[]{ "50%     ", regCoef[1], regCoef[0], regCoef[2], stderr});
			table.addRow(new Object[]{ "50%_sqrt", regCoef_sqrt[1], regCoef_sqrt[0], regCoef_sqrt[2], stderr_sqrt});
			table.addRow(new Object[]{ "50%_cubrt", regCoef_cubrt[1], regCoef_cubrt[0],regCoef_cubrt[2], stderr_cubrt});
			table.addRow(new Object[]{ "50%_nlg  ", regCoef_nlg[1], regCoef_nlg[0], regCoef_nlg[2], stderr_nlg});

			// Every window's table is printed to the same writer, one after another, in the order
			// the windows were given.
			DataIO.print(table, writer);
	}
		} finally {
			writer.close();
		}
		System.out.println("Generated " + regFile);
	}
}
