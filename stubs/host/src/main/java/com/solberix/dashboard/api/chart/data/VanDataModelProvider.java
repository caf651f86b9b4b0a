package com.solberix.dashboard.api.chart.data;

import com.solberix.dashboard.api.chart.style.Field;
import java.util.List;

/**
 * Host stand-in: the BI platform's VanDataModelProvider, with only the members the plug-in calls.
 */
public class VanDataModelProvider {
    private List<Field> fields;

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    private List<List<Object>> colData;

    public List<List<Object>> getColData() {
        return colData;
    }

    public void setColData(List<List<Object>> colData) {
        this.colData = colData;
    }

    private int rowCount;

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }
}
