package com.solberix.common.api.result;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Host stand-in: the BI platform's BIDetailResult, with only the members the plug-in calls.
 */
public class BIDetailResult {
    private final List<List<BIDetailCell>> rows;
    private final int columnSize;
    private int cursor;

    public BIDetailResult(List<List<BIDetailCell>> rows, int columnSize) {
        this.rows = rows;
        this.columnSize = columnSize;
    }

    public int rowSize() {
        return rows.size();
    }

    public int columnSize() {
        return columnSize;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public List<BIDetailCell> next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(cursor++);
    }
}
