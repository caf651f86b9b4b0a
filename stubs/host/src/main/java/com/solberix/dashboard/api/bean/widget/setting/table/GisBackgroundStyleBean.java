package com.solberix.dashboard.api.bean.widget.setting.table;

/**
 * Host stand-in: the BI platform's GisBackgroundStyleBean, with only the members the plug-in calls.
 */
public class GisBackgroundStyleBean {
    private String zoomIn;

    public String getZoomIn() {
        return zoomIn;
    }

    public void setZoomIn(String zoomIn) {
        this.zoomIn = zoomIn;
    }

    private String zoomOut;

    public String getZoomOut() {
        return zoomOut;
    }

    public void setZoomOut(String zoomOut) {
        this.zoomOut = zoomOut;
    }

    private String enableWheelTitle;

    public String getEnableWheelTitle() {
        return enableWheelTitle;
    }

    public void setEnableWheelTitle(String enableWheelTitle) {
        this.enableWheelTitle = enableWheelTitle;
    }

    private String disableWheelTitle;

    public String getDisableWheelTitle() {
        return disableWheelTitle;
    }

    public void setDisableWheelTitle(String disableWheelTitle) {
        this.disableWheelTitle = disableWheelTitle;
    }
}
