/*
 * Writes a key=value configuration file built from settable fields and runs an external executable
 * with it. run() writes the text to dk_gen.config in tmpDir, unpacks a binary chosen by
 * BinUtils.ARCH into that same directory, and runs it with the arguments "-k <config path>" and
 * dir as its working directory. Call the setters before run(), because createConfig reads the
 * fields only at that point. A nonzero exit code is raised as an IllegalArgumentException.
 */
package dk;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import oms3.util.ProcessExecution;

import utils.BinUtils;

public class DK {

	/**
	 * File-name fields default to "?", and that text is written into the config as is when its
	 * setter is never called.
	 */
	String elevation_grid_file = "?";
	String input_data_file = "?";
	String output_file = "?";
	String zone_grid_file = "?";
	String zone_output_file = "?";
	int regression_method = 2;
	int type_of_data = 1;
	/**
	 * dir has no default, and run() passes it to new File(dir), which throws NullPointerException
	 * when dir is null.
	 */
	String dir;
	String tmpDir = System.getProperty("java.io.tmpdir");

	public void setTmpDir(String tmpDir) {
		this.tmpDir = tmpDir;
	}

	public void setElevation_grid_file(String elevation_grid_file) {
		this.elevation_grid_file = elevation_grid_file;
	}

	public void setInput_data_file(String input_data_file) {
		this.input_data_file = input_data_file;
	}

	public void setOutput_file(String output_file) {
		this.output_file = output_file;
	}

	public void setZone_grid_file(String zone_grid_file) {
		this.zone_grid_file = zone_grid_file;
	}

	public void setZone_output_file(String zone_output_file) {
		this.zone_output_file = zone_output_file;
	}

	public void setRegression_method(int regression_method) {
		this.regression_method = regression_method;
	}

	public void setType_of_data(int type_of_data) {
		this.type_of_data = type_of_data;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}
	

	/**
	 * Joins fixed settings with the seven field values, one key=value per line. For example, with
	 * the defaults the text contains "type-of-data=1" and "regression-method=2".
	 */
	private String createConfig() {
		return  "#test.config\n"
				+ "ending-day-number=0\n"
				+ "beginning-day-number=0\n"
				+ "print-distances=false\n"
				+ "coord-system=4\n"
				+ "print-input=false\n"
				+ "output-format=1\n"
				+ "output-precision=0\n"
				+ "grid-output-file-dir=\n"
				+ "watershed-mask-file-name=\n"
				+ "days-per-period=1\n"
				+ "print-residuals=false\n"
				+ "print-regressions=true\n"
				+ "print-weights=false\n"
				+ "station-weighting-method=1\n"
				+ "input-format-csv=true\n"
				+ "type-of-data="+type_of_data+"\n"
				+ "regression-method="+regression_method+"\n"
				+ "elevation-grid-file-name="+elevation_grid_file+"\n"
				+ "input-data-file-name="+input_data_file+"\n"
				+ "zone-grid-file-name="+zone_grid_file+"\n"
				+ "output-file-name="+output_file+"\n"
				+ "zone-output-file-name="+zone_output_file+"\n";
	}

	public static void main(String[] args) throws Exception {
		DK dk = new DK();
		dk.tmpDir="/tmp";
		dk.setElevation_grid_file("ga_dem100.txt");
		dk.setInput_data_file("all_data_tmax_test.csv");
		dk.setZone_grid_file("ga_hru82.txt");
		dk.setOutput_file("test_tmax.out");
		dk.setZone_output_file("test_zone_tmax.csv");
		dk.setType_of_data(1);
	
		dk.dir="/od/projects/nwcc2013/trunk/nwcc2013/simulation/teton/data";
		dk.run();
	}
	
	
	public void run() throws Exception {
		
		// close() flushes the writer, so the file is complete before the process reads it; println
		// adds one more line break after the final "\n".
		PrintWriter w = new PrintWriter(new FileWriter(new File(tmpDir, "dk_gen.config")));
		w.println(createConfig());
		w.close();
		
		// The config and the unpacked binary share tmpDir, but the process runs in dir, so
		// relative file names in the config resolve against dir.
		File exe = BinUtils.unpackResource("/bin/"+ BinUtils.ARCH+"/dk.exe", new File(tmpDir));
		System.out.println(exe);
		ProcessExecution p = new ProcessExecution(exe);
		p.setWorkingDirectory(new File(dir));
		p.setArguments(new Object[] {
			"-k", new File(tmpDir, "dk_gen.config").toString() });
		
		// exec() blocks and returns the exit code, and anything other than 0 aborts with the code
		// in the message.
		int exitValue = p.exec();
		if (exitValue != 0)
			throw new IllegalArgumentException("DK Exit value: " + exitValue);
	}
}
