package com.solberix.dashboard.api.bean.widget.dimension.chart.axis;

import com.solberix.dashboard.api.bean.widget.chart.FontStyleBean;

/**
 * Host stand-in: the BI platform's AxisTitleStyleBean, with only the members the plug-in calls.
 */
public class AxisTitleStyleBean {
    private boolean displayed;

    public boolean isDisplayed() {
        return displayed;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    private FontStyleBean fontStyle;

    public FontStyleBean getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(FontStyleBean fontStyle) {
        this.fontStyle = fontStyle;
    }

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    private boolean modified;

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
