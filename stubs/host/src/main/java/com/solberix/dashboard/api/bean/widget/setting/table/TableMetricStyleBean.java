package com.solberix.dashboard.api.bean.widget.setting.table;

/**
 * Host stand-in: the BI platform's TableMetricStyleBean, with only the members the plug-in calls.
 */
public class TableMetricStyleBean {
    private int position;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
