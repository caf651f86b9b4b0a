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
    private boolean hasModified;

    public boolean isHasModified() {
        return hasModified;
    }

    public void setHasModified(boolean hasModified) {
        this.hasModified = hasModified;
    }

    private double funnelHeight;

    public double getFunnelHeight() {
        return funnelHeight;
    }

    public void setFunnelHeight(double funnelHeight) {
        this.funnelHeight = funnelHeight;
    }

    private double defaultSizeValue;

    public double getDefaultSizeValue() {
        return defaultSizeValue;
    }

    public void setDefaultSizeValue(double defaultSizeValue) {
        this.defaultSizeValue = defaultSizeValue;
    }

    private double lineWidth;

    public double getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
    }
}
