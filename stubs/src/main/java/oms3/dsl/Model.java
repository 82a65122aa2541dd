package oms3.dsl;

/**
 * Plain stand-in for the simulation framework's model part, see {@link Sim}.
 */
public class Model {

    private String classname;
    private Params params;

    public void setClassname(String classname) {
        this.classname = classname;
    }

    /**
     * Creates the named part: "parameter".
     */
    public Object create(String part, Object value) {
        if (!part.equals("parameter")) {
            throw new IllegalArgumentException("unknown model part: " + part);
        }
        params = new Params();
        return params;
    }

    @Override
    public String toString() {
        return "model " + classname + ", parameter " + params;
    }
}
