/*
 * Command-line entry point that first copies each key of a wsf.properties file in the working
 * directory into system properties, then parses the arguments with Commons CLI. Non-option
 * arguments name basin folders under simulation, and -a replaces them with every entry there
 * except GLOBAL. After the basins are checked and, with -c, their output folders deleted, each
 * operation flag runs the shared basin hub Groovy script once with the same binding map, its cmd
 * entry set to that flag's letter. The operations run in the fixed order u, r, f, d, p. Any
 * exception ends the run with a one-line message on standard error.
 */
package utils;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ngmfconsole.Main;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;

public class CLI {

    /**
     * Groovy script path, relative to the working directory, that carries out every basin
     * operation; the cmd binding tells it which one.
     */
    private static final String HUB = "simulation/GLOBAL/bin/basin_hub.groovy";

    public static void main(String[] args) {
        try {
            /* read config */
            File confFile = new File(System.getProperty("user.dir"), "wsf.properties");
            // A missing wsf.properties is not an error; a property that cannot be set is reported
            // and the rest are still applied.
            if (confFile.exists()) {
                FileReader r = null;
                try {
                    r = new FileReader(confFile);
                    Properties conf = new Properties();
                    conf.load(r);
                    for (String key : conf.stringPropertyNames()) {
                        try {
                            System.setProperty(key, conf.getProperty(key));
                        } catch (Exception E) {
                            System.err.println("Not able to set property: " + key + " to value: " + conf.getProperty(key));
                        }
                    }
                } catch (Exception E) {
                    System.err.println("Error reading wsf.properties.");
                } finally {
                    if (r != null) {
                        r.close();
                    }
                }
            }
            /* process command arguments */
            Options options = createArgOptions();
            CommandLine line = new DefaultParser().parse(options, args);
            List<String> basins = line.getArgList();
            // The console option is checked before -a and the help test, so it starts the console
            // and skips basin checks and all operations.
            if (line.hasOption("omsconsole")) {
                System.out.println("Starting OMS console ...");
                Main.main(new String[0]);
                return;
            }
            if (line.hasOption('a')) {
                basins = getAllBasins();
            }
            // Help also appears when no options are given at all: "wsf basinA" with no flags has
            // zero options, so it prints help instead of running anything.
            if (line.hasOption('h') || basins.isEmpty() || line.getOptions().length == 0) {
                new HelpFormatter().printHelp(250, "wsf", " Execute NWCC water supply forecasting tools on one or more basins.\n Options:", options, null, true);
                return;
            }
            // basins
            checkBasinsExist(basins);
            // clean output
            if (line.hasOption('c')) {
                // Only output/<basin> for the selected basins is deleted, and this happens before
                // any operation runs.
                for (String basin : basins) {
                    FileUtils.deleteDirectory(new File("output", basin));
                }
            }
            // OMS properties are set before the default binding is built; basins is then added so
            // the hub script sees the list.
            oms3.CLI.setOMSProperties();
            Map<String, Object> m = oms3.CLI.defaultBinding();
            m.put("basins", basins);
            // The flags are independent, so several can be combined; each reuses the map and
            // overwrites cmd before the next script call.
            if (line.hasOption('u')) {
                m.put("cmd", 'u');
                oms3.CLI.groovy(HUB, "OFF", m);
            }
            if (line.hasOption('r')) {
                m.put("cmd", 'r');
                oms3.CLI.groovy(HUB, "OFF", m);
            }
            if (line.hasOption('f')) {
                m.put("cmd", 'f');
                oms3.CLI.groovy(HUB, "OFF", m);
            }
            if (line.hasOption('d')) {
                m.put("cmd", 'd');
                oms3.CLI.groovy(HUB, "OFF", m);
            }
            if (line.hasOption('p')) {
                m.put("cmd", 'p');
                oms3.CLI.groovy(HUB, "OFF", m);
            }
        } catch (Exception E) {
            // Only the message is printed, without a stack trace, so an exception with no message
            // shows as "Error:  null".
            System.err.println("Error:  " + E.getMessage());
            System.err.println();
        }
    }

    private static Options createArgOptions() {
        Options opt = new Options();
        opt.addOption("f", "forecast", false, "perform the forecast operation.");
        opt.addOption("h", "help", false, "print this message.");
        opt.addOption("u", "update", false, "update station data.");
        opt.addOption("r", "regcoeff", false, "create regcoeff files.");
        opt.addOption("d", "dist", false, "distribute station climate.");
        opt.addOption("p", "regcoeffplots", false, "generate regcoef plots.");
        opt.addOption("a", "allbasins", false, "run against all basins found in the simulation folder");
        opt.addOption("c", "cleanoutput", false, "clean output data.");
        // Long-only option, with no short letter.
        opt.addOption(null, "omsconsole", false, "starts the console.");
        return opt;
    }

    /**
     * Lists entries under simulation in the working directory, sorted by path, so the basins are
     * processed in name order.
     */
    private static List<String> getAllBasins() {
        List<String> l = new ArrayList<String>();
        File[] basins = new File("simulation").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only the name GLOBAL is excluded; plain files in the folder are also taken as
                // basins.
                return !name.equals("GLOBAL");
            }
        });
        // listFiles returns null when simulation does not exist or is not a directory.
        if (basins == null) {
            throw new IllegalStateException("simulation folder not found in " + System.getProperty("user.dir"));
        }
        Arrays.sort(basins);
        for (File file : basins) {
            l.add(file.getName());
        }
        return l;
    }

    /**
     * Throws on the first name with no simulation/<name> entry, before any output is deleted or
     * any script runs.
     */
    private static void checkBasinsExist(List<String> basins) throws Exception {
        for (String b : basins) {
            if (!new File("simulation", b).exists()) {
                throw new Exception("basin not found: '" + b + "'");
            }
        }
    }
}
