/*
 * Builds a DK run in a temporary folder that holds three one-line input files. The first test
 * checks that the run writes its config and executable into the tmp subfolder and its outputs into
 * the folder. The second checks that a missing input ends in an exception, and that an absent
 * resource is reported by name.
 */
package dk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utils.BinUtils;

public class DKTest {

    @TempDir
    File dir;

    private DK dk() throws Exception {
        for (String name : new String[] { "dem.txt", "data.csv", "zones.txt" }) {
            Files.writeString(new File(dir, name).toPath(), "input\n");
        }
        DK dk = new DK();
        dk.setTmpDir(new File(dir, "tmp").getPath());
        // The run writes dk_gen.config and dk.exe here, so the folder must exist before run is
        // called.
        new File(dir, "tmp").mkdir();
        dk.setDir(dir.getPath());
        dk.setElevation_grid_file("dem.txt");
        dk.setInput_data_file("data.csv");
        dk.setZone_grid_file("zones.txt");
        dk.setOutput_file("tmax.out");
        dk.setZone_output_file("zone_tmax.csv");
        return dk;
    }

    @Test
    public void runWritesTheConfigAndRunsDkInDir() throws Exception {
        dk().run();
        assertTrue(new File(dir, "tmp/dk_gen.config").exists());
        assertTrue(new File(dir, "tmp/dk.exe").canExecute());
        String out = Files.readString(new File(dir, "tmax.out").toPath());
        assertTrue(out.contains("\nelevation-grid-file-name=dem.txt\n"), out);
        assertTrue(new File(dir, "zone_tmax.csv").exists());
    }

    @Test
    public void missingInputEndsInExitValueAndMissingResourceIsNamed() throws Exception {
        DK dk = dk();
        // The input is removed after setup, so the run itself is what fails, with exit value 1.
        new File(dir, "zones.txt").delete();
        assertEquals("DK Exit value: 1", assertThrows(IllegalArgumentException.class, dk::run).getMessage());
        // No resource lies under /bin/none/, so getResourceAsStream gives null and unpackResource
        // throws before it copies anything.
        FileNotFoundException e = assertThrows(FileNotFoundException.class, () -> BinUtils.unpackResource("/bin/none/dk.exe", dir));
        assertEquals("Resource not found: /bin/none/dk.exe", e.getMessage());
    }
}
