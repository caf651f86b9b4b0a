package com.solberix.api.model;

import java.util.Collections;
import java.util.List;

/**
 * Host stand-in: the BI platform's DataModel, with only the members the plug-in calls.
 */
public class DataModel {
    private final List<List<Object>> rows;
    private final int columnSize;

    /**
     * A result with no rows.
     */
    public DataModel() {
        this(Collections.emptyList(), 0);
    }

    public DataModel(List<List<Object>> rows, int columnSize) {
        this.rows = rows;
        this.columnSize = columnSize;
    }

    public int getRowSize() {
        return rows.size();
    }

    public int getColumnSize() {
        return columnSize;
    }

    public Object getObject(int row, int column) {
        return rows.get(row).get(column);
    }
}
