package com.solberix.dashboard.api.bean.doc.attr;

/**
 * Host stand-in: the BI platform's UnorderedListAttr, with only the members the plug-in calls.
 */
public class UnorderedListAttr {
    private String background;

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }
}
