package com.solberix.dashboard.api.bean.widget.dimension.calculation;

/**
 * Host stand-in: the BI platform's WidgetTargetNoParamCalculationType, with only the members the plug-in calls.
 */
public class WidgetTargetNoParamCalculationType {
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
