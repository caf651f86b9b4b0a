package com.solberix.dashboard.api.bean.doc.attr;

/**
 * Host stand-in: the BI platform's ListItemAttr, with only the members the plug-in calls.
 */
public class ListItemAttr {
    private String background;

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    private String align;

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }
}
