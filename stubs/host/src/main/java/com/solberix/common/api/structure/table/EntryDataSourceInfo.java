package com.solberix.common.api.structure.table;

import com.solberix.common.api.structure.table.datasource.DataSourceInfo;

/**
 * Host stand-in: the BI platform's EntryDataSourceInfo, with only the members the plug-in calls.
 */
public class EntryDataSourceInfo {
    private DataSourceInfo info;

    public DataSourceInfo getInfo() {
        return info;
    }

    public void setInfo(DataSourceInfo info) {
        this.info = info;
    }
}
