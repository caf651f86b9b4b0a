package com.solberix.dashboard.api.bean.widget.style;

/**
 * Host stand-in: the BI platform's Bounds, with only the members the plug-in calls.
 */
public class Bounds {
    private double left;

    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    private double top;

    public double getTop() {
        return top;
    }

    public void setTop(double top) {
        this.top = top;
    }

    private double width;

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    private double height;

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }
}
