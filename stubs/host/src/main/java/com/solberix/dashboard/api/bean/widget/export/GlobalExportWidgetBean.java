package com.solberix.dashboard.api.bean.widget.export;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import java.util.LinkedHashMap;

/**
 * Host stand-in: the BI platform's GlobalExportWidgetBean, with only the members the plug-in calls.
 */
public class GlobalExportWidgetBean {
    private String base64;

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    private LinkedHashMap<String,WidgetBean> widgets;

    public LinkedHashMap<String,WidgetBean> getWidgets() {
        return widgets;
    }

    public void setWidgets(LinkedHashMap<String,WidgetBean> widgets) {
        this.widgets = widgets;
    }
    private String reportId;

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }
}
