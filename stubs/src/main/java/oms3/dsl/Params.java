package oms3.dsl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain stand-in for the simulation framework's parameter block, see {@link Sim}.
 */
public class Params {

    private String file;
    private final Map<String, Object> entries = new LinkedHashMap<String, Object>();

    public void setFile(String file) {
        this.file = file;
    }

    /**
     * Adds the named entry with its value.
     */
    public Object create(String name, Object value) {
        entries.put(name, value);
        return value;
    }

    @Override
    public String toString() {
        return "file " + file + " " + entries;
    }
}
