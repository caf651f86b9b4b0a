package com.solberix.dashboard.api.structure.result.preview.detail;

/**
 * Host stand-in: the BI platform's DetailHeaderItem, with only the members the plug-in calls.
 */
public class DetailHeaderItem {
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
