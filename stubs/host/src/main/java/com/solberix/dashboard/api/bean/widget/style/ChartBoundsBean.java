package com.solberix.dashboard.api.bean.widget.style;

/**
 * Host stand-in: the BI platform's ChartBoundsBean, with only the members the plug-in calls.
 */
public class ChartBoundsBean {
    private int height;
    private int width;

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
