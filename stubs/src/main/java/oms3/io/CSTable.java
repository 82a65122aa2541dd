package oms3.io;

import java.util.Map;

/**
 * Stand-in for the simulation framework's table type, which can't be had: a named table of the
 * file format read and printed by {@link DataIO}. Column 0 is the unnamed first field of each row,
 * so the named columns are 1 to {@link #getColumnCount()}.
 */
public interface CSTable {

    String getName();

    /** The table's ' key, value' lines before its header. */
    Map<String, String> getInfo();

    int getColumnCount();

    /** Column 0 is "". */
    String getColumnName(int column);

    /** The column's attribute lines after the header, such as its date "format". */
    Map<String, String> getColumnInfo(int column);

    /** Each row as split from its line: row[0] is the empty first field, row[i] is column i. */
    Iterable<String[]> rows();
}
