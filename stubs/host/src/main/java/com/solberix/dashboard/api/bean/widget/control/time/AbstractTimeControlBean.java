package com.solberix.dashboard.api.bean.widget.control.time;

import com.solberix.dashboard.api.bean.widget.control.AbstractControlWidgetBean;

/**
 * Host stand-in: the BI platform's AbstractTimeControlBean, with only the members the plug-in calls.
 */
public class AbstractTimeControlBean<T> extends AbstractControlWidgetBean {
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
