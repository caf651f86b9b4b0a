package com.fanruan.datacenter.provider.api.metricset.bean;

import java.util.List;

/**
 * Host stand-in: the BI platform's DCMetricSetDimensionValuesResponseBean, with only the members the plug-in calls.
 */
public class DCMetricSetDimensionValuesResponseBean {
    private List<DCMetricSetDimensionFieldValuesBean> fields;


    public List<DCMetricSetDimensionFieldValuesBean> getFields() {
        return fields;
    }

    public void setFields(List<DCMetricSetDimensionFieldValuesBean> fields) {
        this.fields = fields;
    }
}
