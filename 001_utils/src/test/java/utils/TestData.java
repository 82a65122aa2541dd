package utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import brinerex.StationData;

/**
 * Writes ESP summaries and a workspace with one basin, teton, and runs the wsf command line in
 * it.
 */
public class TestData {

    static final int[] YEARS = { 2001, 2002, 2003, 2004, 2005 };

    /**
     * An ESP summary for the forecast year: traces of YEARS from April 1 to 30, the observed flows
     * of YEARS by month-day.
     */
    static File summary(File file, int year, String historicalYears) throws IOException {
        file.getParentFile().mkdirs();
        PrintWriter w = new PrintWriter(file);
        w.println("@S, esp");
        w.println(" historical_years, " + historicalYears);
        // esp_dates holds three dates: October 1 of the year before, April 1 and July 31.
        w.println(" esp_dates, " + (year - 1) + "-10-01 " + year + "-04-01 " + year + "-07-31");
        w.println("@T, esp-traces");
        w.println(" date_start, " + year + "-04-01");
        w.println(" date_end, " + year + "-04-30");
        // Trace value 100 + 10 per year after 2000 + day, e.g. 2003 day 1 gives 131. A ten-day sum
        // is 1055 + 100 per year, 1155 for 2001.
        table(w, year + "-04-", "yyyy-MM-dd", 100, 10, 0);
        w.println("@T, esp-obs");
        // Observed value 80 + 15 per year after 2000 + 7 * (year % 3) + day, e.g. 2001 day 1 gives
        // 96 and 2002 day 1 gives 118.
        table(w, "04-", "MM-dd", 80, 15, 7);
        w.close();
        return file;
    }

    private static void table(PrintWriter w, String prefix, String format, int base, int perYear, int wobble) {
        StringBuilder header = new StringBuilder("@H, date");
        for (int y : YEARS) {
            header.append(", ").append(y);
        }
        w.println(header);
        w.println(" format, " + format);
        for (int d = 1; d <= 30; d++) {
            // Days are padded to two digits, so day 5 reads 04-05 as the format expects.
            StringBuilder row = new StringBuilder(",").append(prefix).append(String.format("%02d", d));
            for (int y : YEARS) {
                row.append(", ").append(base + perYear * (y - 2000) + wobble * (y % 3) + d);
            }
            w.println(row);
        }
    }

    /**
     * A workspace: the hub script, and basin teton with hindcast summaries, an ESP summary,
     * station data, DK inputs and basin.properties.
     */
    static File workspace(File root) throws IOException {
        File bin = new File(root, "simulation/GLOBAL/bin");
        bin.mkdirs();
        // The path resolves against the JVM's working folder, so these tests need the module
        // folder as working folder.
        Files.copy(new File("../simulation/GLOBAL/bin/basin_hub.groovy").toPath(), new File(bin, "basin_hub.groovy").toPath());
        File basin = new File(root, "simulation/teton");
        for (int y : YEARS) {
            summary(new File(basin, "hindcast/" + y + "/summary.csv"), y, "2001-2005");
        }
        // The ESP year is 2011, with thirty historical years.
        summary(new File(basin, "esp/summary.csv"), 2011, "1981-2010");
        StationData.write(new File(basin, "teton_OMS_Data.csv"), 4, LocalDate.of(1990, 10, 1), LocalDate.of(1992, 9, 30));
        for (String name : new String[] { "dem.txt", "data.csv", "zones.txt" }) {
            Files.writeString(new File(basin, name).toPath(), "input\n");
        }
        // begin and end match the station data's period. fcst_periods gives one range and one
        // single date.
        Files.writeString(new File(basin, "basin.properties").toPath(), "station_data=teton_OMS_Data.csv\n"
                + "stations=4\nbegin=19901001\nend=19920930\nfcst_periods=04-01/04-10 04-05\n"
                + "elevation_grid_file=dem.txt\ninput_data_file=data.csv\nzone_grid_file=zones.txt\n"
                + "type_of_data=1\nregression_method=2\noutput_file=tmax.out\nzone_output_file=zone_tmax.csv\n");
        return root;
    }

    /**
     * Runs the wsf command line in dir, as a user would, and returns what it printed.
     */
    static String wsf(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // A new process with this JVM and class path, so the system properties wsf sets stay out
        // of the test JVM.
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("utils.CLI");
        for (String a : args) {
            command.add(a);
        }
        // stderr is merged, so "Error:" lines are part of the returned text.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps a full pipe from blocking the child. The exit
        // value is not checked.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }
}
