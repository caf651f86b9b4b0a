package com.solberix.dashboard.api.bean.widget.link;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's DimensionGroupIdBean, with only the members the plug-in calls.
 */
public class DimensionGroupIdBean {
    private String group;
    private List<String> dimensionIds = new ArrayList<>();

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public List<String> getDimensionIds() {
        return dimensionIds;
    }

    public void setDimensionIds(List<String> dimensionIds) {
        this.dimensionIds = dimensionIds;
    }
}
