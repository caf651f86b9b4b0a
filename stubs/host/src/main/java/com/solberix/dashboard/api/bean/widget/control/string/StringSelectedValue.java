package com.solberix.dashboard.api.bean.widget.control.string;

import java.util.List;

/**
 * Host stand-in: the BI platform's StringSelectedValue, with only the members the plug-in calls.
 */
public class StringSelectedValue {
    /**
     * 2 means the checked values are kept in assist; otherwise they are in value.
     */
    private int type;
    private List<String> value;
    private List<String> assist;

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

    public List<String> getAssist() {
        return assist;
    }

    public void setAssist(List<String> assist) {
        this.assist = assist;
    }
}
