package com.solberix.dashboard.impl.widget.parser.explain.result;

import java.util.List;

/**
 * Host stand-in: the BI platform's WidgetTopExplainResultItemRow, with only the members the plug-in calls.
 */
public class WidgetTopExplainResultItemRow {
    private List<Object> values;

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    private Double targetValue;

    public Double getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(Double targetValue) {
        this.targetValue = targetValue;
    }
}
