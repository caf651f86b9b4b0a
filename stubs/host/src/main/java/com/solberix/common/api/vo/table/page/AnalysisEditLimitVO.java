package com.solberix.common.api.vo.table.page;

/**
 * Host stand-in: the BI platform's AnalysisEditLimitVO, with only the members the plug-in calls.
 */
public class AnalysisEditLimitVO {
    private final int rowLimit;
    private final int sizeLimit;

    public AnalysisEditLimitVO(int rowLimit, int sizeLimit) {
        this.rowLimit = rowLimit;
        this.sizeLimit = sizeLimit;
    }

    public int getRowLimit() {
        return rowLimit;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }
}
