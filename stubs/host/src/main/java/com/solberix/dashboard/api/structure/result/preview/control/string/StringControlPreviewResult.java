package com.solberix.dashboard.api.structure.result.preview.control.string;

import com.solberix.dashboard.api.structure.result.preview.BIPreviewResult;
/**
 * Host stand-in: the BI platform's StringControlPreviewResult, with only the members the plug-in calls.
 */
public class StringControlPreviewResult<T> extends BIPreviewResult {
    private boolean hasNext;

    public boolean isHasNext() {
        return hasNext;
    }

    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    private int rowSize;

    public int getRowSize() {
        return rowSize;
    }

    public void setRowSize(int rowSize) {
        this.rowSize = rowSize;
    }
}
