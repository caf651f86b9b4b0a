package com.fanruan.datacenter.provider.api.metricset.bean;

import java.util.List;

/**
 * Host stand-in: the BI platform's DCMetricSetStructureBean, with only the members the plug-in calls.
 */
public class DCMetricSetStructureBean {
    private String name;
    private String engineType;
    private Integer publishStatus;
    private boolean querySupported;
    private List<DCMetricSetTableStructureBean> tables;
    private List<DCMetricSetMetricStructureBean> metrics;
    private List<DCMetricSetCalculateFieldStructureBean> calculateFields;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    public Integer getPublishStatus() {
        return publishStatus;
    }

    public void setPublishStatus(Integer publishStatus) {
        this.publishStatus = publishStatus;
    }

    public boolean isQuerySupported() {
        return querySupported;
    }

    public void setQuerySupported(boolean querySupported) {
        this.querySupported = querySupported;
    }

    public List<DCMetricSetTableStructureBean> getTables() {
        return tables;
    }

    public void setTables(List<DCMetricSetTableStructureBean> tables) {
        this.tables = tables;
    }

    public List<DCMetricSetMetricStructureBean> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<DCMetricSetMetricStructureBean> metrics) {
        this.metrics = metrics;
    }

    public List<DCMetricSetCalculateFieldStructureBean> getCalculateFields() {
        return calculateFields;
    }

    public void setCalculateFields(List<DCMetricSetCalculateFieldStructureBean> calculateFields) {
        this.calculateFields = calculateFields;
    }
}
