package com.fanruan.datacenter.provider.api.metricset.bean;

import java.util.List;

/**
 * Host stand-in: the BI platform's DCMetricSetStructureBatchResponseBean, with only the members the plug-in calls.
 */
public class DCMetricSetStructureBatchResponseBean {
    private List<DCMetricSetStructureResultBean> items;


    public List<DCMetricSetStructureResultBean> getItems() {
        return items;
    }

    public void setItems(List<DCMetricSetStructureResultBean> items) {
        this.items = items;
    }
}
