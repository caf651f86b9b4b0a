package com.fanruan.datacenter.provider.api.metricset.bean;

/**
 * Host stand-in: the BI platform's DCMetricSetStructureResultBean, with only the members the plug-in calls.
 */
public class DCMetricSetStructureResultBean {
    private String metricSetId;
    private String errorCode;
    private DCMetricSetStructureBean structure;


    public String getMetricSetId() {
        return metricSetId;
    }

    public void setMetricSetId(String metricSetId) {
        this.metricSetId = metricSetId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public DCMetricSetStructureBean getStructure() {
        return structure;
    }

    public void setStructure(DCMetricSetStructureBean structure) {
        this.structure = structure;
    }
}
