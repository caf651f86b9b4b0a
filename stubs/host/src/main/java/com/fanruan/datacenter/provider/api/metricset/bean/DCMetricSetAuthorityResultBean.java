package com.fanruan.datacenter.provider.api.metricset.bean;

/**
 * Host stand-in: the BI platform's DCMetricSetAuthorityResultBean, with only the members the plug-in calls.
 */
public class DCMetricSetAuthorityResultBean {
    private String metricSetId;
    private boolean usable;
    private String errorCode;


    public String getMetricSetId() {
        return metricSetId;
    }

    public void setMetricSetId(String metricSetId) {
        this.metricSetId = metricSetId;
    }

    public boolean isUsable() {
        return usable;
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
