package com.solberix.dashboard.api.chart.data;

import com.solberix.dashboard.api.chart.style.Field;

import java.util.List;

/**
 * Host stand-in: the BI platform's DefaultDataModel, with only the members the plug-in calls.
 */
public class DefaultDataModel extends VanDataModelProvider {

    /**
     * A data model of the given fields and column data; the row count is the length of the first
     * column.
     */
    public DefaultDataModel(List<Field> fields, List<List<Object>> colData) {
        setFields(fields);
        setColData(colData);
        setRowCount(colData == null || colData.isEmpty() || colData.get(0) == null ? 0 : colData.get(0).size());
    }
}
