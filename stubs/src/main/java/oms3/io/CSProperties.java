package oms3.io;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the simulation framework's property section type, which can't be had: a named
 * section of ' key, value' lines, read by {@link DataIO}.
 */
public class CSProperties {

    private final String name;
    private final Map<String, String> info = new LinkedHashMap<String, String>();

    public CSProperties(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getInfo() {
        return info;
    }
}
