package com.solberix.dashboard.api.bean.widget.setting.table;

/**
 * Host stand-in: the BI platform's TableStyleBean, with only the members the plug-in calls.
 */
public class TableStyleBean {
    private boolean showRowSum;
    private int totalRows;
    private TableMetricStyleBean metric = new TableMetricStyleBean();

    public boolean isShowRowSum() {
        return showRowSum;
    }

    public void setShowRowSum(boolean showRowSum) {
        this.showRowSum = showRowSum;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public TableMetricStyleBean getMetric() {
        return metric;
    }

    public void setMetric(TableMetricStyleBean metric) {
        this.metric = metric;
    }
    private int colCounts;

    public int getColCounts() {
        return colCounts;
    }

    public void setColCounts(int colCounts) {
        this.colCounts = colCounts;
    }

    private int rowCounts;

    public int getRowCounts() {
        return rowCounts;
    }

    public void setRowCounts(int rowCounts) {
        this.rowCounts = rowCounts;
    }
}
