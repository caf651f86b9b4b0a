package com.solberix.dashboard.api.bean.widget.geom.attr.line.connect;

/**
 * Host stand-in: the BI platform's LineStyleAttr, with only the members the plug-in calls.
 */
public class LineStyleAttr {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
