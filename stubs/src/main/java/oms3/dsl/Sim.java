package oms3.dsl;

import java.util.logging.Logger;

/**
 * Plain stand-in for the simulation framework's runtime, a host program that is not rebuilt
 * here: it holds the simulation built in code, and run() reports it with no model run.
 */
public class Sim {

    private String name;
    private Model model;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Creates the named part: "model".
     */
    public Object create(String part, Object value) {
        if (!part.equals("model")) {
            throw new IllegalArgumentException("unknown simulation part: " + part);
        }
        model = new Model();
        return model;
    }

    public void run() throws Exception {
        String report = "Simulation " + name + ": " + model + " (stand-in runtime, no model run)";
        Logger.getLogger("oms3.sim").info(report);
        System.out.println(report);
    }
}
