package oms3;

/**
 * Stand-in for the simulation framework's value conversions, which can't be had: the one the
 * tools use, a double array to its table text such as "{1.0, 2.0}".
 */
public class Conversions {

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object from, Class<T> to) {
        if (from instanceof double[] && to == String.class) {
            StringBuilder b = new StringBuilder("{");
            for (double v : (double[]) from) {
                b.append(b.length() > 1 ? ", " : "").append(v);
            }
            return (T) b.append('}').toString();
        }
        // Any other pair throws in this stub, unlike the framework's, which converts many more
        // types.
        throw new IllegalArgumentException("no conversion of " + from + " to " + to.getName());
    }
}
