package com.solberix.dashboard.api.bean.widget.geom.attr.size;

/**
 * Host stand-in: the BI platform's PieSizeAttr, with only the members the plug-in calls.
 */
public class PieSizeAttr {
    private Double radius;
    private Double innerRadiusRatio;
    private boolean sameRadius;

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public Double getInnerRadiusRatio() {
        return innerRadiusRatio;
    }

    public void setInnerRadiusRatio(Double innerRadiusRatio) {
        this.innerRadiusRatio = innerRadiusRatio;
    }

    public boolean isSameRadius() {
        return sameRadius;
    }

    public void setSameRadius(boolean sameRadius) {
        this.sameRadius = sameRadius;
    }
}
