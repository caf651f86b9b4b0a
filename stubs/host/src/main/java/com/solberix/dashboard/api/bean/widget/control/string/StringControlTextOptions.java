package com.solberix.dashboard.api.bean.widget.control.string;

/**
 * Host stand-in: the BI platform's StringControlTextOptions, with only the members the plug-in calls.
 */
public class StringControlTextOptions {
    private int times;

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }
}
