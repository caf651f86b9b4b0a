package com.solberix.dashboard.api.bean.widget.link;

import java.util.Map;

/**
 * Host stand-in: the BI platform's ClickValueItem, with only the members the plug-in calls.
 */
public class ClickValueItem {
    private String dId;

    public String getdId() {
        return dId;
    }

    public void setdId(String dId) {
        this.dId = dId;
    }

    private String fieldId;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    private Map<String,String> detail;

    public Map<String,String> getDetail() {
        return detail;
    }

    public void setDetail(Map<String,String> detail) {
        this.detail = detail;
    }
}
