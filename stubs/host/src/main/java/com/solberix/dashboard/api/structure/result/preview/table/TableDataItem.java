package com.solberix.dashboard.api.structure.result.preview.table;

import java.util.List;

/**
 * Host stand-in: the BI platform's TableDataItem, with only the members the plug-in calls.
 */
public class TableDataItem {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    private String formatText;

    public String getFormatText() {
        return formatText;
    }

    public void setFormatText(String formatText) {
        this.formatText = formatText;
    }

    private List<TableDataItem> children;

    public List<TableDataItem> getChildren() {
        return children;
    }

    public void setChildren(List<TableDataItem> children) {
        this.children = children;
    }

    private List<TableDataSumItem> values;

    public List<TableDataSumItem> getValues() {
        return values;
    }

    public void setValues(List<TableDataSumItem> values) {
        this.values = values;
    }

    private String dId;

    public String getdId() {
        return dId;
    }

    public void setdId(String dId) {
        this.dId = dId;
    }
}
