package com.solberix.dashboard.api.bean.widget.dimension.chart.axis;

import com.solberix.dashboard.api.bean.widget.chart.IntervalBean;

import com.solberix.dashboard.api.bean.widget.chart.FontStyleBean;

/**
 * Host stand-in: the BI platform's AxisLabelStyleBean, with only the members the plug-in calls.
 */
public class AxisLabelStyleBean {
    private boolean displayed;

    public boolean isDisplayed() {
        return displayed;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    private FontStyleBean fontStyle;

    public FontStyleBean getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(FontStyleBean fontStyle) {
        this.fontStyle = fontStyle;
    }

    private int rotation;

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
    private boolean autoWrap;

    public boolean isAutoWrap() {
        return autoWrap;
    }

    public void setAutoWrap(boolean autoWrap) {
        this.autoWrap = autoWrap;
    }

    private String displayType;

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    private IntervalBean interval;

    public IntervalBean getInterval() {
        return interval;
    }

    public void setInterval(IntervalBean interval) {
        this.interval = interval;
    }
}
