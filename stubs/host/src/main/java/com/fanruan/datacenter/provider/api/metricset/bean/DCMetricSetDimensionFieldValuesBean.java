package com.fanruan.datacenter.provider.api.metricset.bean;

import java.util.List;

/**
 * Host stand-in: the BI platform's DCMetricSetDimensionFieldValuesBean, with only the members the plug-in calls.
 */
public class DCMetricSetDimensionFieldValuesBean {
    private String fieldId;
    private String errorCode;
    private List<Object> values;


    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }
}
