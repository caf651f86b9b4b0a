package com.solberix.dashboard.api.bean.widget.query;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import java.util.Map;

/**
 * Host stand-in: the BI platform's WidgetQueryInfoBean, with only the members the plug-in calls.
 */
public class WidgetQueryInfoBean {
    private String widgetId;

    public String getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(String widgetId) {
        this.widgetId = widgetId;
    }

    private String subjectId;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    private Map<String, MeasureTableBean> measureTables;

    public Map<String, MeasureTableBean> getMeasureTables() {
        return measureTables;
    }

    public void setMeasureTables(Map<String, MeasureTableBean> measureTables) {
        this.measureTables = measureTables;
    }

    private Map<String, BIBusinessModelQueryBean> usedBIBusinessModels;

    public Map<String, BIBusinessModelQueryBean> getUsedBIBusinessModels() {
        return usedBIBusinessModels;
    }

    public void setUsedBIBusinessModels(Map<String, BIBusinessModelQueryBean> usedBIBusinessModels) {
        this.usedBIBusinessModels = usedBIBusinessModels;
    }

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private Map<String, WidgetBean> widgetIdValueMap;

    public Map<String, WidgetBean> getWidgetIdValueMap() {
        return widgetIdValueMap;
    }

    public void setWidgetIdValueMap(Map<String, WidgetBean> widgetIdValueMap) {
        this.widgetIdValueMap = widgetIdValueMap;
    }
}
