package com.solberix.dashboard.api.bean.widget.control.string;

import com.solberix.dashboard.api.bean.widget.control.AbstractControlWidgetBean;

/**
 * Host stand-in: the BI platform's AbstractStringWidgetBean, with only the members the plug-in calls.
 */
public class AbstractStringWidgetBean extends AbstractControlWidgetBean {
    private StringControlOptions options;

    public StringControlOptions getOptions() {
        return options;
    }

    public void setOptions(StringControlOptions options) {
        this.options = options;
    }
    private StringSelectedValue value;

    public StringSelectedValue getValue() {
        return value;
    }
}
