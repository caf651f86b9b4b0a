package com.solberix.dashboard.impl.widget.parser.explain.result;

import java.util.List;

/**
 * Host stand-in: the BI platform's WidgetExplainFullResult, with only the members the plug-in calls.
 */
public class WidgetExplainFullResult {
    private List<WidgetExplainResult> list;

    public List<WidgetExplainResult> getList() {
        return list;
    }

    public void setList(List<WidgetExplainResult> list) {
        this.list = list;
    }
}
