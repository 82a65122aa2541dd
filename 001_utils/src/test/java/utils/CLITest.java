/*
 * Runs the wsf command line in a fresh workspace, each time as a separate JVM. The tests check its
 * usage, help and error output and the console option. They also check that -a with -c clears each
 * basin's output except GLOBAL, and that wsf.properties entries reach the run as system
 * properties.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CLITest {

    @TempDir
    File ws;

    @Test
    public void helpUnknownBasinAndConsole() throws Exception {
        TestData.workspace(ws);
        assertTrue(TestData.wsf(ws).startsWith("usage: wsf [-a] [-c] [-d] [-f] [-h] [--omsconsole] [-p] [-r] [-u]"));
        assertTrue(TestData.wsf(ws, "-h", "teton").contains("-r,--regcoeff"));
        assertTrue(TestData.wsf(ws, "-r", "x").contains("Error:  basin not found: 'x'"));
        assertTrue(TestData.wsf(ws, "--omsconsole", "-r", "teton").contains("Console stand-in"));
    }

    @Test
    public void cleanTakesEveryBasinButGlobal() throws Exception {
        TestData.workspace(ws);
        new File(ws, "simulation/zeta").mkdirs();
        new File(ws, "output/zeta").mkdirs();
        new File(ws, "output/teton/old").mkdirs();
        new File(ws, "output/GLOBAL").mkdirs();
        // -a applies the options to every basin folder under simulation, including zeta, which is
        // created above with no settings.
        String out = TestData.wsf(ws, "-a", "-c", "-r");
        assertFalse(new File(ws, "output/zeta").exists());
        assertFalse(new File(ws, "output/teton/old").exists());
        // GLOBAL is not a basin, so cleaning leaves its output folder in place.
        assertTrue(new File(ws, "output/GLOBAL").exists());
        // -r ran over teton, then failed on zeta, which has no settings.
        assertTrue(new File(ws, "output/teton/forecast/regcoeff_04-01.csv").exists());
        assertTrue(out.contains("Error:  input not found: " + new File(ws, "simulation/zeta/basin.properties")), out);
    }

    @Test
    public void wsfPropertiesSetSystemProperties() throws Exception {
        TestData.workspace(ws);
        Files.writeString(new File(ws, "wsf.properties").toPath(), "user.name=forecaster\n");
        TestData.wsf(ws, "-r", "teton");
        String regcoeff = Files.readString(new File(ws, "output/teton/forecast/regcoeff_04-01.csv").toPath());
        // created_by takes user.name, so the value from wsf.properties shows that the file was
        // loaded before the run.
        assertTrue(regcoeff.contains(" created_by, forecaster\n"), regcoeff);
    }
}
