package com.solberix.dashboard.api.bean.widget.dimension.group;

/**
 * Host stand-in: the BI platform's AbstractDimensionGroupBean, with only the members the plug-in calls.
 */
public abstract class AbstractDimensionGroupBean {
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
