package com.solberix.dashboard.impl.widget.parser.explain.result;

import java.util.List;

/**
 * Host stand-in: the BI platform's WidgetTopExplainResult, with only the members the plug-in calls.
 */
public class WidgetTopExplainResult extends WidgetExplainResult {
    private List<WidgetTopExplainResultItem> list;

    public List<WidgetTopExplainResultItem> getList() {
        return list;
    }

    public void setList(List<WidgetTopExplainResultItem> list) {
        this.list = list;
    }
}
