package com.solberix.burger.api.response.configuration.table;

/**
 * Host stand-in: the BI platform's SimplePageInfoBean, with only the members the plug-in calls.
 */
public class SimplePageInfoBean {
    private long totalRows;
    private int pageSize;
    private int pageIndex;


    public long getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(long totalRows) {
        this.totalRows = totalRows;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public static SimplePageInfoBean create(long totalRows, int pageSize, int pageIndex) {
        SimplePageInfoBean bean = new SimplePageInfoBean();
        bean.setTotalRows(totalRows);
        bean.setPageSize(pageSize);
        bean.setPageIndex(pageIndex);
        return bean;
    }

    @Override
    public SimplePageInfoBean clone() {
        return create(totalRows, pageSize, pageIndex);
    }
}
