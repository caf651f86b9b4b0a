package com.solberix.dashboard.api.structure.result.preview.table;

import com.solberix.dashboard.api.structure.result.preview.BIPreviewResult;

/**
 * Host stand-in: the BI platform's CrossTablePreviewResult, with only the members the plug-in calls.
 */
public class CrossTablePreviewResult extends BIPreviewResult {
    private TablePreviewResult top;

    public TablePreviewResult getTop() {
        return top;
    }

    public void setTop(TablePreviewResult top) {
        this.top = top;
    }

    private TablePreviewResult left;

    public TablePreviewResult getLeft() {
        return left;
    }

    public void setLeft(TablePreviewResult left) {
        this.left = left;
    }

    private boolean hasXNext;

    public boolean isHasXNext() {
        return hasXNext;
    }

    public void setHasXNext(boolean hasXNext) {
        this.hasXNext = hasXNext;
    }

    private boolean hasYNext;

    public boolean isHasYNext() {
        return hasYNext;
    }

    public void setHasYNext(boolean hasYNext) {
        this.hasYNext = hasYNext;
    }

    private int rowSize;

    public int getRowSize() {
        return rowSize;
    }

    public void setRowSize(int rowSize) {
        this.rowSize = rowSize;
    }

    private int columnSize;

    public int getColumnSize() {
        return columnSize;
    }

    public void setColumnSize(int columnSize) {
        this.columnSize = columnSize;
    }
}
