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

    /**
     * Any number; kept as a double.
     */
    public void setMin(Number min) {
        this.min = min == null ? null : min.doubleValue();
    }

    public Double getMax() {
        return max;
    }

    /**
     * Any number; kept as a double.
     */
    public void setMax(Number max) {
        this.max = max == null ? null : max.doubleValue();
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
