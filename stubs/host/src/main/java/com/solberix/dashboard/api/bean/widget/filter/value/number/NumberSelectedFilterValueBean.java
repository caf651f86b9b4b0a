package com.solberix.dashboard.api.bean.widget.filter.value.number;

/**
 * Host stand-in: the BI platform's NumberSelectedFilterValueBean, with only the members the plug-in calls.
 */
public class NumberSelectedFilterValueBean {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
