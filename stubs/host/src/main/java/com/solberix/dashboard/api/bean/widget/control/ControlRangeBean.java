package com.solberix.dashboard.api.bean.widget.control;

import java.util.List;

/**
 * Host stand-in: the BI platform's ControlRangeBean, with only the members the plug-in calls.
 */
public class ControlRangeBean {
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private List<String> value;

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }
}
