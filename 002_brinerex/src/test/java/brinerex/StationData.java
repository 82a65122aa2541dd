package brinerex;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDate;

/**
 * Writes a basin station data file: header lines, then a row a day with tmax, tmin and precip of
 * each station. Station 1's tmax is missing on the 1st of every month, station 2's precip on the
 * 15th of every month in 1991.
 */
public class StationData {

    public static void write(File file, int stations, LocalDate first, LocalDate last) throws IOException {
        file.getParentFile().mkdirs();
        PrintWriter w = new PrintWriter(file);
        w.println("@T, obs");
        String[] labels = { "name", "STID", "elev", "lon", "lat", "type" };
        for (int l = 0; l < labels.length; l++) {
            StringBuilder line = new StringBuilder(labels[l]).append(',');
            // Each header value is repeated for three column groups (tmax, tmin, precip), and each
            // group lists stations 0 to n-1.
            for (int k = 0; k < 3 * stations; k++) {
                int j = k % stations;
                // The elevation formula gives station 1 1840 and station 3 2760.
                Object[] values = { "sta" + j, "S" + j, 1500 + 300 * j + 40 * j * j, -110.9 + 0.15 * j, 43.5 + 0.1 * j * j, "Real" };
                line.append(',').append(values[l]);
            }
            w.println(line);
        }
        int day = 0;
        // day counts from 0 on the first date and drives the seven-day cycle in tmax.
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1), day++) {
            // The date is written as year, month and day separated by spaces, without zero
            // padding.
            StringBuilder line = new StringBuilder(",").append(d.getYear()).append(' ').append(d.getMonthValue()).append(' ').append(d.getDayOfMonth());
            for (int v = 0; v < 3; v++) {
                for (int j = 0; j < stations; j++) {
                    double tmax = 60 + 20 * Math.sin(d.getMonthValue() / 2.0) - 0.01 * (1500 + 300 * j) + day % 7 + j * j;
                    // tmin lies 25 + j below tmax. Precip cycles 0 to 0.4 and grows with station
                    // and month.
                    double value = v == 0 ? tmax : v == 1 ? tmax - 25 - j : 0.1 * ((day + j) % 5) + 0.05 * j * d.getMonthValue();
                    if ((v == 0 && j == 1 && d.getDayOfMonth() == 1) || (v == 2 && j == 2 && d.getDayOfMonth() == 15 && d.getYear() == 1991)) {
                        // -99 marks a missing value.
                        value = -99;
                    }
                    line.append(',').append(value);
                }
            }
            w.println(line);
        }
        w.close();
    }
}
