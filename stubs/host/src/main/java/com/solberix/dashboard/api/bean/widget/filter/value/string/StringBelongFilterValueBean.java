package com.solberix.dashboard.api.bean.widget.filter.value.string;

import java.util.List;

/**
 * Host stand-in: the BI platform's StringBelongFilterValueBean, with only the members the plug-in calls.
 */
public class StringBelongFilterValueBean {
    private int type;
    private List<String> value;
    private List<Object> assist;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    public List<Object> getAssist() {
        return assist;
    }

    public void setAssist(List<Object> assist) {
        this.assist = assist;
    }
}
