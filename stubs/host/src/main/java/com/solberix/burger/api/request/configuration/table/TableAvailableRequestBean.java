package com.solberix.burger.api.request.configuration.table;

import java.util.List;

/**
 * Host stand-in: the BI platform's TableAvailableRequestBean, with only the members the plug-in calls.
 */
public class TableAvailableRequestBean {
    private String currentTable;
    private String engineType;
    private String parentId;
    private List<String> requestTableNames;

    public String getCurrentTable() {
        return currentTable;
    }

    public void setCurrentTable(String currentTable) {
        this.currentTable = currentTable;
    }

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public List<String> getRequestTableNames() {
        return requestTableNames;
    }

    public void setRequestTableNames(List<String> requestTableNames) {
        this.requestTableNames = requestTableNames;
    }
}
