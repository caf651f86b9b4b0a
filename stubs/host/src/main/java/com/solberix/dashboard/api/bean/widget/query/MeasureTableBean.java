package com.solberix.dashboard.api.bean.widget.query;

import java.util.Set;

/**
 * Host stand-in: the BI platform's MeasureTableBean, with only the members the plug-in calls.
 */
public class MeasureTableBean {
    private String measureId;

    public String getMeasureId() {
        return measureId;
    }

    public void setMeasureId(String measureId) {
        this.measureId = measureId;
    }

    private Set<String> tables;

    public Set<String> getTables() {
        return tables;
    }

    public void setTables(Set<String> tables) {
        this.tables = tables;
    }

    private String engineType;

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }
}
