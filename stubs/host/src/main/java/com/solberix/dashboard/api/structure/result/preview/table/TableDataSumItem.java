package com.solberix.dashboard.api.structure.result.preview.table;

/**
 * Host stand-in: the BI platform's TableDataSumItem, with only the members the plug-in calls.
 */
public class TableDataSumItem {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    private String formatText;

    public String getFormatText() {
        return formatText;
    }

    public void setFormatText(String formatText) {
        this.formatText = formatText;
    }

    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    private String dId;

    public String getdId() {
        return dId;
    }

    public void setdId(String dId) {
        this.dId = dId;
    }

    private SumInfo colSumInfo;

    public SumInfo getColSumInfo() {
        return colSumInfo;
    }

    public void setColSumInfo(SumInfo colSumInfo) {
        this.colSumInfo = colSumInfo;
    }

    private SumInfo rowSumInfo;

    public SumInfo getRowSumInfo() {
        return rowSumInfo;
    }

    public void setRowSumInfo(SumInfo rowSumInfo) {
        this.rowSumInfo = rowSumInfo;
    }

    /**
     * Whether a value is a subtotal (inner sum) or the grand total along one axis.
     */
    public static class SumInfo {
        private boolean innerSum;
        private boolean totalSum;

        public boolean isInnerSum() {
            return innerSum;
        }

        public void setInnerSum(boolean innerSum) {
            this.innerSum = innerSum;
        }

        public boolean isTotalSum() {
            return totalSum;
        }

        public void setTotalSum(boolean totalSum) {
            this.totalSum = totalSum;
        }
    }
}
