package com.solberix.dashboard.api.bean.widget.dimension.chart.axis;

/**
 * Host stand-in: the BI platform's CategoryAxisStyleBean, with only the members the plug-in calls.
 */
public class CategoryAxisStyleBean {
    private AxisTitleStyleBean title;

    public AxisTitleStyleBean getTitle() {
        return title;
    }

    public void setTitle(AxisTitleStyleBean title) {
        this.title = title;
    }

    private AxisLabelStyleBean label;

    public AxisLabelStyleBean getLabel() {
        return label;
    }

    public void setLabel(AxisLabelStyleBean label) {
        this.label = label;
    }
}
