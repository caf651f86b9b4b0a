package com.solberix.burger.api.request.configuration.table;

import java.util.List;

/**
 * Host stand-in: the BI platform's SubjectAnalysisTableAddRequestBean, with only the members the plug-in calls.
 */
public class SubjectAnalysisTableAddRequestBean {
    private String parentId;
    private List<TableEngineBean> sourceTables;


    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public List<TableEngineBean> getSourceTables() {
        return sourceTables;
    }

    public void setSourceTables(List<TableEngineBean> sourceTables) {
        this.sourceTables = sourceTables;
    }
}
