package com.solberix.dashboard.api.bean.widget.dimension.group;

import com.fr.third.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Host stand-in: the BI platform's AbstractDimensionGroupBean, with only the members the plug-in calls.
 * Its JSON names its class, so it reads back to that class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class AbstractDimensionGroupBean {
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
