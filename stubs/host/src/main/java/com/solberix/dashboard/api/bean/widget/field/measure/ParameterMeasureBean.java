package com.solberix.dashboard.api.bean.widget.field.measure;

/**
 * Host stand-in: the BI platform's ParameterMeasureBean, with only the members the plug-in calls.
 */
public class ParameterMeasureBean extends MeasureBean {
    private String defaultParaVal;

    public String getDefaultParaVal() {
        return defaultParaVal;
    }

    public void setDefaultParaVal(String defaultParaVal) {
        this.defaultParaVal = defaultParaVal;
    }
}
