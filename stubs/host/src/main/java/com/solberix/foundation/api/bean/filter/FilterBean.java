package com.solberix.foundation.api.bean.filter;

/**
 * Host stand-in: the BI platform's FilterBean, with only the members the plug-in calls.
 */
public abstract class FilterBean {
    private String fieldId;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }
}
