package com.solberix.dashboard.api.bean.widget.geom.attr.size;

/**
 * Host stand-in: the BI platform's SizeAttr, with only the members the plug-in calls.
 */
public class SizeAttr {
    private PieSizeAttr pieRadius;
    private Double intervalWidth;
    private Double lastSliderPosition;

    public PieSizeAttr getPieRadius() {
        return pieRadius;
    }

    public void setPieRadius(PieSizeAttr pieRadius) {
        this.pieRadius = pieRadius;
    }

    public Double getIntervalWidth() {
        return intervalWidth;
    }

    public void setIntervalWidth(Double intervalWidth) {
        this.intervalWidth = intervalWidth;
    }

    public Double getLastSliderPosition() {
        return lastSliderPosition;
    }

    public void setLastSliderPosition(Double lastSliderPosition) {
        this.lastSliderPosition = lastSliderPosition;
    }
}
