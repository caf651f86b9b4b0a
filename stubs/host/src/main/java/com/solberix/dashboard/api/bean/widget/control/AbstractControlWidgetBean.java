package com.solberix.dashboard.api.bean.widget.control;

import com.solberix.dashboard.api.bean.widget.AbstractWidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: the BI platform's AbstractControlWidgetBean, with only the members the plug-in calls.
 */
public class AbstractControlWidgetBean extends AbstractWidgetBean {
    @Override
    public AbstractControlWidgetBean clone() {
        return (AbstractControlWidgetBean) super.clone();
    }

    private Map<String, WidgetDimensionBean> dimensions = new HashMap<>();

    public Map<String, WidgetDimensionBean> getDimensions() {
        return dimensions;
    }

    public void setDimensions(Map<String, WidgetDimensionBean> dimensions) {
        this.dimensions = dimensions;
    }

    private ControlRangeBean controlRange;

    public ControlRangeBean getControlRange() {
        return controlRange;
    }

    public void setControlRange(ControlRangeBean controlRange) {
        this.controlRange = controlRange;
    }
}
