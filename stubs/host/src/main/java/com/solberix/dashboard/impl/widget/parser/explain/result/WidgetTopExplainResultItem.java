package com.solberix.dashboard.impl.widget.parser.explain.result;

import java.util.List;

/**
 * Host stand-in: the BI platform's WidgetTopExplainResultItem, with only the members the plug-in calls.
 */
public class WidgetTopExplainResultItem {
    private List<WidgetTopExplainResultItemRow> rows;

    public List<WidgetTopExplainResultItemRow> getRows() {
        return rows;
    }

    public void setRows(List<WidgetTopExplainResultItemRow> rows) {
        this.rows = rows;
    }

    private List<String> fields;

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
