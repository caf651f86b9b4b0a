package com.solberix.dashboard.api.bean.widget.dimension.chart.axis;

/**
 * Host stand-in: the BI platform's AxisScaleStyleBean, with only the members the plug-in calls.
 */
public class AxisScaleStyleBean {
    private boolean valid;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    private String minScale;

    public String getMinScale() {
        return minScale;
    }

    public void setMinScale(String minScale) {
        this.minScale = minScale;
    }

    private String maxScale;

    public String getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(String maxScale) {
        this.maxScale = maxScale;
    }

    private String intervalScale;

    public String getIntervalScale() {
        return intervalScale;
    }

    public void setIntervalScale(String intervalScale) {
        this.intervalScale = intervalScale;
    }
}
