package com.solberix.dashboard.api.bean.widget.dimension.chart.axis;

/**
 * Host stand-in: the BI platform's ValueAxisStyleBean, with only the members the plug-in calls.
 */
public class ValueAxisStyleBean {
    private AxisLabelStyleBean label;

    public AxisLabelStyleBean getLabel() {
        return label;
    }

    public void setLabel(AxisLabelStyleBean label) {
        this.label = label;
    }

    private AxisTitleStyleBean title;

    public AxisTitleStyleBean getTitle() {
        return title;
    }

    public void setTitle(AxisTitleStyleBean title) {
        this.title = title;
    }

    private String sharedAxis;

    public String getSharedAxis() {
        return sharedAxis;
    }

    public void setSharedAxis(String sharedAxis) {
        this.sharedAxis = sharedAxis;
    }

    private boolean sharedDomain;

    public boolean isSharedDomain() {
        return sharedDomain;
    }

    public void setSharedDomain(boolean sharedDomain) {
        this.sharedDomain = sharedDomain;
    }

    private AxisScaleStyleBean customScale;

    public AxisScaleStyleBean getCustomScale() {
        return customScale;
    }

    public void setCustomScale(AxisScaleStyleBean customScale) {
        this.customScale = customScale;
    }
    private boolean reversed;

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    private boolean log;

    public boolean isLog() {
        return log;
    }

    public void setLog(boolean log) {
        this.log = log;
    }
}
