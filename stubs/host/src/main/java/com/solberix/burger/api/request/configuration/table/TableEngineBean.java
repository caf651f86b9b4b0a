package com.solberix.burger.api.request.configuration.table;

/**
 * Host stand-in: the BI platform's TableEngineBean, with only the members the plug-in calls.
 */
public class TableEngineBean {
    private String tableName;
    private String engineType;


    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }
}
