package com.solberix.common.api.vo.table.page;

/**
 * Host stand-in: the BI platform's ConfPageVO, with only the members the plug-in calls.
 */
public class ConfPageVO {
    private int pageIndex;
    private int pageSize;

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
