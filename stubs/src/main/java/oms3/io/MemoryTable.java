package oms3.io;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the simulation framework's in-memory table, which can't be had: a table built in
 * code, or read by {@link DataIO}, held as the rows of the file format.
 */
public class MemoryTable implements CSTable {

    private String name;
    private final Map<String, String> info = new LinkedHashMap<String, String>();
    private String[] columns;
    private final List<Map<String, String>> columnInfo = new ArrayList<Map<String, String>>();
    private final List<String[]> rows = new ArrayList<String[]>();

    public MemoryTable() {
        setColumns(new String[0]);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, String> getInfo() {
        return info;
    }

    /**
     * Names the columns 1 to names.length; column 0 stays the unnamed first field.
     */
    public void setColumns(String[] names) {
        columns = new String[names.length + 1];
        columns[0] = "";
        System.arraycopy(names, 0, columns, 1, names.length);
        columnInfo.clear();
        for (int i = 0; i < columns.length; i++) {
            columnInfo.add(new LinkedHashMap<String, String>());
        }
    }

    @Override
    public int getColumnCount() {
        return columns.length - 1;
    }

    @Override
    public String getColumnName(int column) {
        return columns[column];
    }

    @Override
    public Map<String, String> getColumnInfo(int column) {
        return columnInfo.get(column);
    }

    /**
     * Adds the values of columns 1 to values.length as a row, each as its string.
     */
    public void addRow(Object[] values) {
        String[] row = new String[values.length + 1];
        row[0] = "";
        for (int i = 0; i < values.length; i++) {
            row[i + 1] = String.valueOf(values[i]);
        }
        rows.add(row);
    }

    @Override
    public Iterable<String[]> rows() {
        return rows;
    }
}
