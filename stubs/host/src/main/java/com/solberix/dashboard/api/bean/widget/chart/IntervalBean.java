package com.solberix.dashboard.api.bean.widget.chart;

/**
 * Host stand-in: the BI platform's IntervalBean, with only the members the plug-in calls.
 */
public class IntervalBean {
    private boolean auto;

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }
}
