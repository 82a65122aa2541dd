package oms3;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the simulation framework's script runner, which can't be had: runs a Groovy script
 * file through the Groovy package, with a binding for its variables.
 */
public class CLI {

    /**
     * Sets "oms3.work", the folder scripts work in, to the working folder unless it is set.
     */
    public static void setOMSProperties() {
        if (System.getProperty("oms3.work") == null) {
            System.setProperty("oms3.work", System.getProperty("user.dir"));
        }
    }

    /**
     * A binding that holds "work", the folder named by "oms3.work".
     */
    public static Map<String, Object> defaultBinding() {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("work", new File(System.getProperty("oms3.work", System.getProperty("user.dir"))));
        return m;
    }

    /**
     * Runs the script file with the binding's variables, the framework's logging at logLevel, and
     * returns the script's value.
     */
    public static Object groovy(String file, String logLevel, Map<String, Object> binding) throws Exception {
        Logger.getLogger("oms3").setLevel(Level.parse(logLevel));
        return new GroovyShell(new Binding(binding)).evaluate(new File(file));
    }
}
