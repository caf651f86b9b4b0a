package com.solberix.dashboard.api.bean.widget;

import java.util.List;

/**
 * Host stand-in: the BI platform's widget data source (the tables a widget reads), with only the
 * members the plug-in reaches.
 */
public class WidgetSourceBean {
    private List<String> tableNames;

    public List<String> getTableNames() {
        return tableNames;
    }

    public void setTableNames(List<String> tableNames) {
        this.tableNames = tableNames;
    }
}
