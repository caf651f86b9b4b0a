package com.solberix.dashboard.api.structure.result.preview.table;

/**
 * Host stand-in: the BI platform's TableHeader, with only the members the plug-in calls.
 */
public class TableHeader {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    private String dId;

    public String getdId() {
        return dId;
    }

    public void setdId(String dId) {
        this.dId = dId;
    }
}
