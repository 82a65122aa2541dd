/*
 * Writes hindcast and ESP summaries with TestData, then runs RegCoeffDebias over the hindcasts and
 * ForecastRaw over an ESP summary. The tests check the volumes, rows and errors that these write.
 * The forecast helper reads the one forecast file and then deletes it, so the next call again
 * finds a single file. The last test calls DebiasUtils directly.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oms3.io.CSTable;
import oms3.io.DataIO;

/**
 * RegCoeffDebias over hindcast summaries, and ForecastRaw on an ESP summary.
 */
public class ForecastTest {

    /**
     * Turns the cfs-day sums in the comments below into the volumes that the tables report.
     */
    private static final double ACRE_FEET = 1.9834710743801653;

    @TempDir
    File tmp;

    /**
     * Writes one hindcast summary for each year from 2001 to 2005 and runs RegCoeffDebias on the
     * single period 04-01/04-10. It returns the regcoeff file it wrote.
     */
    private File regcoeff(String name) throws Exception {
        for (int y : TestData.YEARS) {
            TestData.summary(new File(tmp, "hindcast/" + y + "/summary.csv"), y, "2001-2005");
        }
        RegCoeffDebias r = new RegCoeffDebias();
        r.setOuputFolder(new File(tmp, "hindcast").getPath());
        r.setFcDates("04-01/04-10");
        r.setRegcoeffFile(new File(tmp, "forecast/" + name).getPath());
        r.run();
        return new File(tmp, "forecast/" + name);
    }

    private String forecast(String periods, String historicalYears) throws Exception {
        ForecastRaw f = new ForecastRaw();
        f.setEspsummary(TestData.summary(new File(tmp, "esp/summary.csv"), 2011, historicalYears).getPath());
        f.setFcFolder(new File(tmp, "forecast").getPath());
        f.setFcPeriods(periods);
        f.run();
        File[] out = new File(tmp, "forecast").listFiles((d, n) -> n.startsWith("forecast_"));
        String text = Files.readString(out[0].toPath());
        out[0].delete();
        return text;
    }

    @Test
    public void regcoeffLeavesTheForecastYearOut() throws Exception {
        // The file holds one table per forecast period, named after that period.
        CSTable t = DataIO.table(regcoeff("regcoeff_04-01.csv"), "regcoeff_04-01/04-10");
        // 2001 without its own trace: the 2002..2005 sums over ten days are 1255..1555 cfs-days,
        // so the median lies halfway between 1355 and 1455.
        String fc50 = t.getInfo().get("fc_vol_50");
        assertTrue(fc50.startsWith("{" + 1405 * ACRE_FEET + ", "), fc50);
        // Observed flow for 2001 is 80 + 15 + 7 × (2001 % 3 = 0) + d. Over days 1 to 10 this sums
        // to 950 + 55 = 1005.
        assertTrue(t.getInfo().get("obs_vol").startsWith("{" + 1005 * ACRE_FEET + ", "));
        assertTrue(t.getInfo().get("obs_vol_nlg").startsWith("{" + Math.log(1005 * ACRE_FEET) + ", "));
        String names = "";
        for (String[] row : t.rows()) {
            names += row[1] + " ";
        }
        // One row per transform, in this order.
        assertEquals("50% 50%_sqrt 50%_cubrt 50%_nlg ", names);
    }

    @Test
    public void forecastRawAndDebiasedWithACloseRegcoeffFile() throws Exception {
        String raw = forecast("04-01/04-10", "1981-2010");
        // five trace sums 1155..1555 cfs-days: 50% is the middle one, 5% and 95% the ends.
        assertTrue(raw.contains("\n,raw,3084,3084,2926,2688,2450,2291,2291\n"), raw);
        assertFalse(raw.contains("\n,debias_"));
        File rc = regcoeff("regcoeff_05-15.csv");
        // The expected rows depend on the regcoeff file's name: with 05-15 there are no debias
        // rows, and once renamed to 04-20 all four transforms appear.
        assertFalse(forecast("04-01/04-10", "1981-2010").contains("\n,debias_"));
        rc.renameTo(new File(tmp, "forecast/regcoeff_04-20.csv"));
        String debiased = forecast("04-01/04-10", "1981-2010");
        for (String row : new String[] { "notran", "sqrt", "cubrt", "nlg" }) {
            assertTrue(debiased.contains("\n,debias_" + row + ","), debiased);
        }
    }

    @Test
    public void periodsMustLieWithinTheTracesAndYearsSpanTwenty() throws Exception {
        // The summary's traces run from 04-01 to 04-30, so 04-30 is the last end date allowed and
        // 05-01 runs past it.
        assertTrue(forecast("04-21/04-30", "1981-2010").contains("\n,raw,"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> forecast("04-21/05-01", "1981-2010"));
        assertEquals("Check 'esp_dates' and 'fcst_periods' config. They do not work together!", e.getMessage());
        e = assertThrows(RuntimeException.class, () -> forecast("04-01", "1991-2010"));
        assertTrue(e.getMessage().startsWith("Less than least 20 years of historical data: '1991-2010'"));
    }

    @Test
    public void exceedanceIsInterpolatedBetweenTracesAndHeldBeyondThem() {
        double[] vol = { 10, 20, 30 };
        double[] pe = { .75, .5, .25 };
        // p = .6 lies between .75 and .5, so i = 0, and 10 + (20 − 10) × (.75 − .6) / (.75 − .5) =
        // 16.
        assertEquals(16, DebiasUtils.getFcstProb(vol, pe, .6), 1e-9);
        assertEquals(20, DebiasUtils.median(vol, pe), 1e-9);
        // .95 is at or above pe[0] and .05 at or below pe[2], so the end volumes are returned
        // without interpolation.
        assertEquals(10, DebiasUtils.getFcstProb(vol, pe, .95), 1e-9);
        assertEquals(30, DebiasUtils.getFcstProb(vol, pe, .05), 1e-9);
    }
}
