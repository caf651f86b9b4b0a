package com.solberix.dashboard.api.structure.result.preview.detail;

/**
 * Host stand-in: the BI platform's DetailValueItem, with only the members the plug-in calls.
 */
public class DetailValueItem {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    private String formatText;

    public String getFormatText() {
        return formatText;
    }

    public void setFormatText(String formatText) {
        this.formatText = formatText;
    }

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
