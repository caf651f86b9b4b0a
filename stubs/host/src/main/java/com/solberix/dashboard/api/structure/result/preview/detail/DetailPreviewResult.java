package com.solberix.dashboard.api.structure.result.preview.detail;

import com.solberix.dashboard.api.structure.result.preview.BIPreviewResult;
import java.util.List;

/**
 * Host stand-in: the BI platform's DetailPreviewResult, with only the members the plug-in calls.
 */
public class DetailPreviewResult extends BIPreviewResult {
    private List<DetailHeaderItem> header;

    public List<DetailHeaderItem> getHeader() {
        return header;
    }

    public void setHeader(List<DetailHeaderItem> header) {
        this.header = header;
    }

    private List<List<DetailValueItem>> items;

    public List<List<DetailValueItem>> getItems() {
        return items;
    }

    public void setItems(List<List<DetailValueItem>> items) {
        this.items = items;
    }

    private boolean hasPrevious;

    public boolean isHasPrevious() {
        return hasPrevious;
    }

    public void setHasPrevious(boolean hasPrevious) {
        this.hasPrevious = hasPrevious;
    }

    private boolean hasNext;

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    private int size;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    private int row;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    private int totalColumn;

    public int getTotalColumn() {
        return totalColumn;
    }

    public void setTotalColumn(int totalColumn) {
        this.totalColumn = totalColumn;
    }
}
