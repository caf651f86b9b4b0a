package com.solberix.common.api.datasource.model;

import com.solberix.common.api.bo.basic.BasicTableInfoBO;
import com.solberix.common.api.structure.table.EntryDataSourceInfo;
import com.solberix.common.api.structure.table.EntryFieldInfo;

/**
 * Host stand-in: the BI platform's BasicTableInfoWrapper, with only the members the plug-in calls.
 */
public class BasicTableInfoWrapper {
    private final BasicTableInfoBO tableInfo;
    private EntryDataSourceInfo newDataSourceInfo;
    private EntryFieldInfo newFieldInfo;

    public BasicTableInfoWrapper(BasicTableInfoBO tableInfo) {
        this.tableInfo = tableInfo;
    }

    public BasicTableInfoBO getTableInfo() {
        return tableInfo;
    }

    public BasicTableInfoWrapper setNewDataSourceInfo(EntryDataSourceInfo newDataSourceInfo) {
        this.newDataSourceInfo = newDataSourceInfo;
        return this;
    }

    public BasicTableInfoWrapper setNewFieldInfo(EntryFieldInfo newFieldInfo) {
        this.newFieldInfo = newFieldInfo;
        return this;
    }

    public EntryDataSourceInfo getNewDataSourceInfo() {
        return newDataSourceInfo;
    }

    public EntryFieldInfo getNewFieldInfo() {
        return newFieldInfo;
    }
}
