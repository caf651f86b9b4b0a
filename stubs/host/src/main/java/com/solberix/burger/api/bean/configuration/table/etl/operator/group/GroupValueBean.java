package com.solberix.burger.api.bean.configuration.table.etl.operator.group;

import java.util.LinkedHashMap;

/**
 * Host stand-in: the BI platform's GroupValueBean, with only the members the plug-in calls.
 */
public class GroupValueBean {
    private ViewBean view;
    private LinkedHashMap<String, DimensionValueBean> dimensions;

    public ViewBean getView() {
        return view;
    }

    public void setView(ViewBean view) {
        this.view = view;
    }

    public LinkedHashMap<String, DimensionValueBean> getDimensions() {
        return dimensions;
    }

    public void setDimensions(LinkedHashMap<String, DimensionValueBean> dimensions) {
        this.dimensions = dimensions;
    }
}
