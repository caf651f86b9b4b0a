package com.solberix.burger.api.response.configuration.data;

/**
 * Host stand-in: the BI platform's ColumnValueBean, with only the members the plug-in calls.
 */
public class ColumnValueBean {
    private Object value;
    private String showValue;
    private Integer rowCount;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getShowValue() {
        return showValue;
    }

    public void setShowValue(String showValue) {
        this.showValue = showValue;
    }

    public Integer getRowCount() {
        return rowCount;
    }

    public void setRowCount(Integer rowCount) {
        this.rowCount = rowCount;
    }
}
