package com.fanruan.datacenter.provider.api.metricset.bean;

import java.util.List;

/**
 * Host stand-in: the BI platform's DCMetricSetStructureBatchRequestBean, with only the members the plug-in calls.
 */
public class DCMetricSetStructureBatchRequestBean {
    private List<String> metricSetIds;


    public List<String> getMetricSetIds() {
        return metricSetIds;
    }

    public void setMetricSetIds(List<String> metricSetIds) {
        this.metricSetIds = metricSetIds;
    }
}
