package com.fanruan.datacenter.provider.api.metricset.bean;

import java.util.List;

/**
 * Host stand-in: the BI platform's DCMetricSetAuthorityCheckRequestBean, with only the members the plug-in calls.
 */
public class DCMetricSetAuthorityCheckRequestBean {
    private List<String> metricSetIds;
    private List<Object> fields;


    public List<String> getMetricSetIds() {
        return metricSetIds;
    }

    public void setMetricSetIds(List<String> metricSetIds) {
        this.metricSetIds = metricSetIds;
    }

    public List<Object> getFields() {
        return fields;
    }

    public void setFields(List<Object> fields) {
        this.fields = fields;
    }
}
