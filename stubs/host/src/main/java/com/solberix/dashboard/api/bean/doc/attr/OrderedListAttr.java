package com.solberix.dashboard.api.bean.doc.attr;

/**
 * Host stand-in: the BI platform's OrderedListAttr, with only the members the plug-in calls.
 */
public class OrderedListAttr {
    private String background;

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }
}
