package com.solberix.dashboard.api.structure.result.preview.table;

import com.solberix.dashboard.api.structure.result.preview.BIPreviewResult;
import java.util.List;

/**
 * Host stand-in: the BI platform's TablePreviewResult, with only the members the plug-in calls.
 */
public class TablePreviewResult extends BIPreviewResult {
    private List<TableHeader> header;

    public List<TableHeader> getHeader() {
        return header;
    }

    public void setHeader(List<TableHeader> header) {
        this.header = header;
    }

    private List<TableDataItem> items;

    public List<TableDataItem> getItems() {
        return items;
    }

    public void setItems(List<TableDataItem> items) {
        this.items = items;
    }

    private boolean hasNext;

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    private boolean hasPrev;

    public boolean isHasPrev() {
        return hasPrev;
    }

    public void setHasPrev(boolean hasPrev) {
        this.hasPrev = hasPrev;
    }

    private int rowSize;

    public int getRowSize() {
        return rowSize;
    }

    public void setRowSize(int rowSize) {
        this.rowSize = rowSize;
    }
}
