/*
 * Builds and runs an OMS simulation named Testprms in code: a model of class model.PrmsDdhJhHru1
 * whose parameters come from a CSV file, plus input file, output file names and a start and end
 * date.
 */
package testing;

import java.util.logging.Level;
import java.util.logging.Logger;

import oms3.dsl.Model;
import oms3.dsl.Params;
import oms3.dsl.Sim;

public class PRMS {

    public static void main(String[] args) throws Exception {

        // Silences the oms3.sim logger before any simulation object is created.
        Logger.getLogger("oms3.sim").setLevel(Level.OFF);

        Sim sim = new Sim();

        sim.setName("Testprms");
        Model m = (Model) sim.create("model", null);
        m.setClassname("model.PrmsDdhJhHru1");

        Params p = (Params) m.create("parameter", null);
        p.setFile("/od/projects/nwcc2013/trunk/nwcc2013/simulation/teton/data/params.csv");
        p.create("inputFile", "/od/projects/nwcc2013/trunk/nwcc2013/simulation/teton/data/io/data_all_hru.csv");
        p.create("outFile", "out.csv");
        p.create("sumFile", "basinsum.csv");
        p.create("out", "summary.txt");
        p.create("startTime", "2006-10-01");
        p.create("endTime", "2011-09-30");

        sim.run();
    }
}
