/*
 * Writes station data for four stations from October 1990 to September 1992 and runs brinerex Main
 * with a run type, the data file, the station count and the date range. POR and LAPSE are each
 * expected to write their files into the data file's own folder, even with 90 stations. The last
 * test covers a misspelled run type, a missing file and too few arguments.
 */
package brinerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {

    @TempDir
    File tmp;

    private File data() throws Exception {
        File data = new File(tmp, "teton/teton_OMS_Data.csv");
        StationData.write(data, 4, LocalDate.of(1990, 10, 1), LocalDate.of(1992, 9, 30));
        return data;
    }

    private static String[] args(String run, File data) {
        // The arguments are the run type, the data file, the station count, and the first and last
        // day as yyyyMMdd.
        return new String[] { run, data.getPath(), "4", "19901001", "19920930" };
    }

    /**
     * Returns what r prints, and restores System.out even if r throws.
     */
    private static String out(Runnable r) {
        PrintStream saved = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        try {
            r.run();
        } finally {
            System.setOut(saved);
        }
        return b.toString();
    }

    @Test
    public void porCountsMissingDaysPerYearInsideTheBasinFolder() throws Exception {
        File data = data();
        Main.main(args("POR", data));
        File dir = data.getParentFile();
        List<String> por = Files.readAllLines(new File(dir, "POR_teton.txt").toPath());
        assertEquals("       Sta Name       1990 1991 1992", por.get(1));
        // sta1 lacks tmax on the 1st of every month: October to December 1990 give 3, all of 1991
        // gives 12, and January to September 1992 give 9.
        assertEquals("  1     sta1            3   12    9", por.get(3));
        // sta2 lacks precip only on the 15th of each month of 1991, so only that year counts 12.
        assertEquals("  2     sta2            0   12    0", por.get(16));
        List<String> nuse = Files.readAllLines(new File(dir, "nuse_LAPSE-RATES.teton.txt").toPath());
        assertEquals("  1  1  1  1", nuse.get(2));
        List<String> master = Files.readAllLines(new File(dir, "master.list_teton.csv").toPath());
        assertEquals(5, master.size());
        // sta1's elevation is 1500 + 300 × 1 + 40 × 1 × 1 = 1840.
        assertTrue(master.get(2).endsWith(",1840.0,sta1,S1,1990-1992,1990-1992,1990-1992,"), master.get(2));
        // Shows that the output path is not built by appending a backslash to the folder name.
        assertFalse(new File(tmp, "teton\\POR_teton.txt").exists());
    }

    @Test
    public void lapseAfterPorWritesItsFilesInsideTheBasinFolder() throws Exception {
        File data = data();
        Main.main(args("POR", data));
        Main.main(args("LAPSE", data));
        File dir = data.getParentFile();
        for (String name : new String[] { "mth_means.teton.txt", "ann_means.teton.txt", "var.transform.info.teton.txt" }) {
            assertTrue(new File(dir, name).length() > 0, name);
        }
        List<String> best = Files.readAllLines(new File(dir, "BEST-lapse_rates.teton.txt").toPath());
        assertEquals(37, best.size());
        assertTrue(best.get(1).startsWith(" TMAX   1 "), best.get(1));
        String params = Files.readString(new File(dir, "teton_xyz_params.csv").toPath());
        // 1500 + 300j + 40j² for j = 0 to 3 gives 1500, 1840, 2260 and 2760.
        assertTrue(params.startsWith("@P, tsta_elev,         \"{  1500.0,  1840.0,  2260.0,  2760.0 }\""), params);
        assertTrue(params.contains("@P, max_lapse,"));
    }

    @Test
    public void lapseTakesMoreThanAThousandStationMonths() throws Exception {
        File data = new File(tmp, "big/big_OMS_Data.csv");
        // 90 stations over 24 months makes 2160 station-months.
        StationData.write(data, 90, LocalDate.of(1990, 10, 1), LocalDate.of(1992, 9, 30));
        String[] args = { "POR", data.getPath(), "90", "19901001", "19920930" };
        Main.main(args);
        args[0] = "LAPSE";
        Main.main(args);
        assertEquals(37, Files.readAllLines(new File(tmp, "big/BEST-lapse_rates.big.txt").toPath()).size());
    }

    @Test
    public void wrongRunTypeMissingFileAndArgumentCount() throws Exception {
        File data = data();
        // The run type is matched with its case, so "por" is rejected.
        RuntimeException e = assertThrows(RuntimeException.class, () -> Main.main(args("por", data)));
        assertEquals("Program name is not correct ", e.getMessage());
        // A missing data file is reported on System.out rather than thrown.
        assertEquals("Data file does not exist!\n", out(() -> Main.main(args("POR", new File(tmp, "none/x.csv")))));
        // A lone run type is too few arguments, so usage is printed.
        assertTrue(out(() -> Main.main(new String[] { "POR" })).startsWith("Invalid program argument(s).\nusage :\n"));
    }
}
