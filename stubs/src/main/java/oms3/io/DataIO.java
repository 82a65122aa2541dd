package oms3.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the simulation framework's table file reader and printer, which can't be had. A
 * file holds sections: "@S, name" starts a property section and "@T, name" a table; the ' key,
 * value' lines that follow are its info. In a table, "@H, col1, col2, ..." names the columns;
 * after it a line with an empty first field is a row and any other line is a column attribute
 * such as ' format, yyyy-MM-dd'. Fields are trimmed, and a field in double quotes may hold
 * commas.
 */
public class DataIO {

    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The table of that name in the file.
     */
    public static CSTable table(File file, String name) throws IOException {
        Object section = find(file, name);
        if (!(section instanceof CSTable)) {
            throw new IllegalArgumentException("table '" + name + "' not found in " + file);
        }
        return (CSTable) section;
    }

    /**
     * The property section of that name in the file.
     */
    public static CSProperties properties(File file, String name) throws IOException {
        Object section = find(file, name);
        if (!(section instanceof CSProperties)) {
            throw new IllegalArgumentException("properties '" + name + "' not found in " + file);
        }
        return (CSProperties) section;
    }

    public static boolean tableExists(String name, File file) throws IOException {
        return find(file, name) instanceof CSTable;
    }

    /**
     * The date format of the column's "format" attribute, else yyyy-MM-dd.
     */
    public static SimpleDateFormat lookupDateFormat(CSTable table, int column) {
        String format = table.getColumnInfo(column).get("format");
        return new SimpleDateFormat(format == null ? DEFAULT_DATE_FORMAT : format);
    }

    /**
     * The indexes of all columns with that name, in column order.
     */
    public static int[] columnIndexes(CSTable table, String name) {
        List<Integer> found = new ArrayList<Integer>();
        for (int i = 1; i <= table.getColumnCount(); i++) {
            if (table.getColumnName(i).equals(name)) {
                found.add(i);
            }
        }
        int[] idx = new int[found.size()];
        for (int k = 0; k < idx.length; k++) {
            idx[k] = found.get(k);
        }
        return idx;
    }

    /**
     * Parses row[idx[k]] into vals[k].
     */
    public static void rowDoubleValues(String[] row, int[] idx, double[] vals) {
        for (int k = 0; k < idx.length; k++) {
            vals[k] = Double.parseDouble(row[idx[k]]);
        }
    }

    /**
     * The indexes {first, last} of the rows whose date in the column lies within [start, end],
     * -1 where there is none.
     */
    public static int[] sliceByTime(CSTable table, int column, Date start, Date end) throws ParseException {
        SimpleDateFormat f = lookupDateFormat(table, column);
        int[] slice = { -1, -1 };
        int i = 0;
        for (String[] row : table.rows()) {
            Date d = f.parse(row[column]);
            if (!d.before(start) && !d.after(end)) {
                if (slice[0] < 0) {
                    slice[0] = i;
                }
                slice[1] = i;
            }
            i++;
        }
        return slice;
    }

    /**
     * The rows first to last, both included.
     */
    public static List<String[]> extractRows(CSTable table, int first, int last) {
        List<String[]> all = new ArrayList<String[]>();
        for (String[] row : table.rows()) {
            all.add(row);
        }
        return all.subList(first, last + 1);
    }

    public static void print(CSTable table, PrintWriter w) {
        w.println("@T, " + quote(table.getName()));
        for (Map.Entry<String, String> e : table.getInfo().entrySet()) {
            w.println(" " + e.getKey() + ", " + quote(e.getValue()));
        }
        StringBuilder header = new StringBuilder("@H");
        for (int i = 1; i <= table.getColumnCount(); i++) {
            header.append(", ").append(quote(table.getColumnName(i)));
        }
        w.println(header);
        for (String[] row : table.rows()) {
            StringBuilder line = new StringBuilder();
            for (int i = 1; i < row.length; i++) {
                line.append(',').append(quote(row[i]));
            }
            w.println(line);
        }
        w.flush();
    }

    private static String quote(String value) {
        return value.indexOf(',') < 0 ? value : '"' + value + '"';
    }

    /**
     * Reads the file up to the end of the section of that name: a CSProperties, a MemoryTable, or
     * null when the file holds none.
     */
    private static Object find(File file, String name) throws IOException {
        BufferedReader r = new BufferedReader(new FileReader(file));
        try {
            Object section = null;
            MemoryTable table = null;
            boolean header = false;
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] fields = split(line);
                if (fields[0].equals("@S") || fields[0].equals("@T")) {
                    if (section != null) {
                        return section;
                    }
                    if (fields.length > 1 && fields[1].equals(name)) {
                        if (fields[0].equals("@S")) {
                            section = new CSProperties(name);
                        } else {
                            table = new MemoryTable();
                            table.setName(name);
                            section = table;
                        }
                    }
                    header = false;
                } else if (section == null) {
                    continue;
                } else if (fields[0].equals("@H") && table != null) {
                    table.setColumns(Arrays.copyOfRange(fields, 1, fields.length));
                    header = true;
                } else if (!header) {
                    Map<String, String> info = table != null ? table.getInfo() : ((CSProperties) section).getInfo();
                    info.put(fields[0], fields.length > 1 ? fields[1] : "");
                } else if (fields[0].isEmpty()) {
                    table.addRow(Arrays.copyOfRange(fields, 1, fields.length));
                } else {
                    for (int i = 1; i < fields.length && i <= table.getColumnCount(); i++) {
                        if (!fields[i].isEmpty()) {
                            table.getColumnInfo(i).put(fields[0], fields[i]);
                        }
                    }
                }
            }
            return section;
        } finally {
            r.close();
        }
    }

    /**
     * Splits a line at the commas outside double quotes, trimming each field and dropping its
     * quotes.
     */
    private static String[] split(String line) {
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                fields.add(field.toString().trim());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString().trim());
        return fields.toArray(new String[0]);
    }
}
