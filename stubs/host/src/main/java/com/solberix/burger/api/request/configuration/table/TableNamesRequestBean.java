package com.solberix.burger.api.request.configuration.table;

import java.util.List;

/**
 * Host stand-in: the BI platform's TableNamesRequestBean, with only the members the plug-in calls.
 */
public class TableNamesRequestBean {
    private List<String> tableNames;

    public List<String> getTableNames() {
        return tableNames;
    }

    public void setTableNames(List<String> tableNames) {
        this.tableNames = tableNames;
    }
}
