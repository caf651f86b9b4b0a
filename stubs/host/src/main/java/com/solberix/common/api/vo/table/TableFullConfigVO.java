package com.solberix.common.api.vo.table;

import java.util.List;

/**
 * Host stand-in: the BI platform's TableFullConfigVO, with only the members the plug-in calls.
 */
public class TableFullConfigVO {
    private TableVO table;
    private Object dataSource;
    private List<Object> originDataSources;

    public TableVO getTable() {
        return table;
    }

    public void setTable(TableVO table) {
        this.table = table;
    }

    public Object getDataSource() {
        return dataSource;
    }

    public void setDataSource(Object dataSource) {
        this.dataSource = dataSource;
    }

    public List<Object> getOriginDataSources() {
        return originDataSources;
    }

    public void setOriginDataSources(List<Object> originDataSources) {
        this.originDataSources = originDataSources;
    }
}
