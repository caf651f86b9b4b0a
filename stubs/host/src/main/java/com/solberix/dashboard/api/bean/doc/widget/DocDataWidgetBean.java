package com.solberix.dashboard.api.bean.doc.widget;

/**
 * Host stand-in: the BI platform's DocDataWidgetBean, with only the members the plug-in calls.
 */
public class DocDataWidgetBean extends DocWidgetBean {
    private String realWidgetId;

    public String getRealWidgetId() {
        return realWidgetId;
    }

    public void setRealWidgetId(String realWidgetId) {
        this.realWidgetId = realWidgetId;
    }

    private long addTime;

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private boolean showTitle;

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }
}
