package com.solberix.common.api.structure.dashboard.widget;

/**
 * Host stand-in: the BI platform's WidgetIndex, with only the members the plug-in calls.
 */
public class WidgetIndex {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String comment;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
