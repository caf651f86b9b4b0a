package com.solberix.dashboard.api.bean.widget.setting.style;

/**
 * Host stand-in: the BI platform's WidgetGapStyleBean, with only the members the plug-in calls.
 */
public class WidgetGapStyleBean {
    private int topGap;

    public int getTopGap() {
        return topGap;
    }

    public void setTopGap(int topGap) {
        this.topGap = topGap;
    }

    private int bottomGap;

    public int getBottomGap() {
        return bottomGap;
    }

    public void setBottomGap(int bottomGap) {
        this.bottomGap = bottomGap;
    }

    private int leftGap;

    public int getLeftGap() {
        return leftGap;
    }

    public void setLeftGap(int leftGap) {
        this.leftGap = leftGap;
    }

    private int rightGap;

    public int getRightGap() {
        return rightGap;
    }

    public void setRightGap(int rightGap) {
        this.rightGap = rightGap;
    }
}
