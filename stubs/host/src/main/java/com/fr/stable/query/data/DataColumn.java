package com.fr.stable.query.data;

/**
 * Host stand-in: the BI platform's DataColumn, one column of a projection: an entity column, or
 * the row count of a group (rowsCountColumn).
 */
public class DataColumn {

    private final String name;

    private final boolean rowsCount;

    public DataColumn(String name) {
        this(name, false);
    }

    private DataColumn(String name, boolean rowsCount) {
        this.name = name;
        this.rowsCount = rowsCount;
    }

    public static DataColumn rowsCountColumn() {
        return new DataColumn(null, true);
    }

    public String getName() {
        return name;
    }

    public boolean isRowsCount() {
        return rowsCount;
    }
}
