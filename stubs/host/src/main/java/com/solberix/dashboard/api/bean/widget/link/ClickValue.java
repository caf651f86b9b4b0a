package com.solberix.dashboard.api.bean.widget.link;

import java.util.List;

/**
 * Host stand-in: the BI platform's ClickValue, with only the members the plug-in calls.
 */
public class ClickValue {
    private String fieldId;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    private String dId;

    public String getdId() {
        return dId;
    }

    public void setdId(String dId) {
        this.dId = dId;
    }

    private List<ClickValueItem> value;

    public List<ClickValueItem> getValue() {
        return value;
    }

    public void setValue(List<ClickValueItem> value) {
        this.value = value;
    }
}
