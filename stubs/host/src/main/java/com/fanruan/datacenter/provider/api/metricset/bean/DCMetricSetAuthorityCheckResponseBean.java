package com.fanruan.datacenter.provider.api.metricset.bean;

import java.util.List;

/**
 * Host stand-in: the BI platform's DCMetricSetAuthorityCheckResponseBean, with only the members the plug-in calls.
 */
public class DCMetricSetAuthorityCheckResponseBean {
    private List<DCMetricSetAuthorityResultBean> metricSets;


    public List<DCMetricSetAuthorityResultBean> getMetricSets() {
        return metricSets;
    }

    public void setMetricSets(List<DCMetricSetAuthorityResultBean> metricSets) {
        this.metricSets = metricSets;
    }
}
