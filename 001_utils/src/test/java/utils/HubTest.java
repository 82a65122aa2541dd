/*
 * Runs the hub script through the wsf command line in a fresh workspace, with one option set per
 * test. -u writes the period-of-record and lapse files beside the station data. -r and -f write
 * regcoeff and forecast files, -d writes DK outputs under output, and -p draws a chart per
 * regcoeff table. A renamed setting is reported by name.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The hub script's commands, run through the wsf command line.
 */
public class HubTest {

    @TempDir
    File ws;

    private String read(String path) throws Exception {
        return Files.readString(new File(ws, path).toPath());
    }

    @Test
    public void updateWritesPorAndLapseFilesBesideTheStationData() throws Exception {
        TestData.workspace(ws);
        TestData.wsf(ws, "-u", "teton");
        assertTrue(read("simulation/teton/POR_teton.txt").startsWith("MAXIMUM TEMPERATURE"));
        assertTrue(read("simulation/teton/teton_xyz_params.csv").contains("@P, max_lapse,"));
    }

    @Test
    public void regcoeffThenForecastWithDebiasRows() throws Exception {
        TestData.workspace(ws);
        TestData.wsf(ws, "-r", "-f", "teton");
        String regcoeff = read("output/teton/forecast/regcoeff_04-01.csv");
        assertTrue(regcoeff.contains("@T, regcoeff_04-01/04-10\n"), regcoeff);
        // fcst_periods is "04-01/04-10 04-05", giving one table per period; a lone date makes a
        // period that starts and ends on that day.
        assertTrue(regcoeff.contains("@T, regcoeff_04-05/04-05\n"), regcoeff);
        File[] forecasts = new File(ws, "output/teton/forecast").listFiles((d, n) -> n.startsWith("forecast_"));
        assertEquals(1, forecasts.length);
        String forecast = Files.readString(forecasts[0].toPath());
        assertTrue(forecast.contains("\n,raw,"), forecast);
        // With -r given alongside -f, a regcoeff file exists for the forecast, which then carries
        // debias rows.
        assertTrue(forecast.contains("\n,debias_nlg,"), forecast);
    }

    @Test
    public void distWritesDkOutputsUnderOutput() throws Exception {
        TestData.workspace(ws);
        String out = TestData.wsf(ws, "-d", "teton");
        // The value comes from input_data_file in basin.properties, and type-of-data from
        // type_of_data.
        assertTrue(read("output/teton/tmax.out").contains("\ninput-data-file-name=data.csv\n"), out);
        assertTrue(read("output/teton/zone_tmax.csv").contains("\ntype-of-data=1\n"));
    }

    @Test
    public void plotsDrawAPngForEachRegcoeffTable() throws Exception {
        TestData.workspace(ws);
        TestData.wsf(ws, "-r", "-p", "teton");
        // Each chart's name joins the regcoeff file's stem with its period, with the slash turned
        // into an underscore.
        assertEquals(640, ImageIO.read(new File(ws, "output/teton/forecast/regcoeff_04-01_04-01_04-10.png")).getWidth());
        assertEquals(480, ImageIO.read(new File(ws, "output/teton/forecast/regcoeff_04-01_04-05_04-05.png")).getHeight());
    }

    @Test
    public void missingSettingIsNamed() throws Exception {
        TestData.workspace(ws);
        File props = new File(ws, "simulation/teton/basin.properties");
        // Renaming the key leaves fcst_periods unset while the rest of the file stays valid.
        Files.writeString(props.toPath(), read("simulation/teton/basin.properties").replace("fcst_periods", "periods"));
        String out = TestData.wsf(ws, "-f", "teton");
        assertTrue(out.contains("Error:  missing setting 'fcst_periods' in " + props), out);
    }
}
