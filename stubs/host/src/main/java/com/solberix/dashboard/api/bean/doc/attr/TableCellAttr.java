/*
 * In this stub a bean; colspan and rowspan are doubles starting at zero.
 */
package com.solberix.dashboard.api.bean.doc.attr;

/**
 * Host stand-in: the BI platform's TableCellAttr, with only the members the plug-in calls.
 */
public class TableCellAttr {
    private String background;

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    private double colspan;

    public double getColspan() {
        return colspan;
    }

    public void setColspan(double colspan) {
        this.colspan = colspan;
    }

    private double rowspan;

    public double getRowspan() {
        return rowspan;
    }

    public void setRowspan(double rowspan) {
        this.rowspan = rowspan;
    }

    private String verticalAlign;

    public String getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = verticalAlign;
    }
}
