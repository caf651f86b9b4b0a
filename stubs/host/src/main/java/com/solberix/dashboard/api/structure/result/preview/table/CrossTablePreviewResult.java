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
}
