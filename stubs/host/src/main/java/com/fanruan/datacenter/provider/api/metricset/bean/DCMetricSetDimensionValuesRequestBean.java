package com.fanruan.datacenter.provider.api.metricset.bean;

import java.util.List;

/**
 * Host stand-in: the BI platform's DCMetricSetDimensionValuesRequestBean, with only the members the plug-in calls.
 */
public class DCMetricSetDimensionValuesRequestBean {
    private String metricSetId;
    private List<String> fieldIds;
    private int limitPerField;


    public String getMetricSetId() {
        return metricSetId;
    }

    public void setMetricSetId(String metricSetId) {
        this.metricSetId = metricSetId;
    }

    public List<String> getFieldIds() {
        return fieldIds;
    }

    public void setFieldIds(List<String> fieldIds) {
        this.fieldIds = fieldIds;
    }

    public int getLimitPerField() {
        return limitPerField;
    }

    public void setLimitPerField(int limitPerField) {
        this.limitPerField = limitPerField;
    }
}
