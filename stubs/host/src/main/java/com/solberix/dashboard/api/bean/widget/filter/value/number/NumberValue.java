package com.solberix.dashboard.api.bean.widget.filter.value.number;

/**
 * Host stand-in: the BI platform's NumberValue, with only the members the plug-in calls.
 */
public class NumberValue {
    private Double min;
    private Double max;
    private boolean closemin;
    private boolean closemax;

    public Double getMin() {
        return min;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public boolean isClosemin() {
        return closemin;
    }

    public void setClosemin(boolean closemin) {
        this.closemin = closemin;
    }

    public boolean isClosemax() {
        return closemax;
    }

    public void setClosemax(boolean closemax) {
        this.closemax = closemax;
    }
}
