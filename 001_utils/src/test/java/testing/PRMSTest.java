/*
 * Runs PRMS.main with no arguments while System.out is captured, then checks the printed model,
 * parameter file and time range. System.out is restored in finally so that later tests print
 * normally.
 */
package testing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class PRMSTest {

    @Test
    public void runsToTheEndOnTheSimulationStandIn() throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            PRMS.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        assertTrue(out.toString().startsWith("Simulation Testprms: model model.PrmsDdhJhHru1, parameter file "), out.toString());
        assertTrue(out.toString().contains("startTime=2006-10-01, endTime=2011-09-30"));
    }
}
