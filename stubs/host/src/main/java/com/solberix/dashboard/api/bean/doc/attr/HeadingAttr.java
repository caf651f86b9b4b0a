/*
 * In this stub a bean; level and indent start at zero.
 */
package com.solberix.dashboard.api.bean.doc.attr;

/**
 * Host stand-in: the BI platform's HeadingAttr, with only the members the plug-in calls.
 */
public class HeadingAttr {
    private int level;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    private int indent;

    public int getIndent() {
        return indent;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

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
