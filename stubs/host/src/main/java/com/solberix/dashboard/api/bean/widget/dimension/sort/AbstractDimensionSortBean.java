package com.solberix.dashboard.api.bean.widget.dimension.sort;

import com.fr.third.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Host stand-in: the BI platform's AbstractDimensionSortBean, with only the members the plug-in calls.
 * Its JSON names its class, so it reads back to that class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class AbstractDimensionSortBean {
    private int type;
    private String sortTarget;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSortTarget() {
        return sortTarget;
    }

    public void setSortTarget(String sortTarget) {
        this.sortTarget = sortTarget;
    }
}
