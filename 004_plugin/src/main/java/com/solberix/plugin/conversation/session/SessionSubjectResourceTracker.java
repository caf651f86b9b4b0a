/*
 * Contract for collecting the widget, measure and report ids a conversation session produces, read
 * back per kind or together as one SubjectResourceTrackBean.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.plugin.conversation.bean.session.SubjectResourceTrackBean;

import java.util.List;

public interface SessionSubjectResourceTracker {
    void addWidget(String widgetId);

    void addWidgets(List<String> widgetIds);

    void addMeasure(String measureId);

    void addMeasures(List<String> measureIds);

    void addReport(String reportId);

    void addReports(List<String> reportIds);

    List<String> getWidgetIds();

    List<String> getMeasureIds();

    List<String> getReportIds();

    SubjectResourceTrackBean getSubjectResourceTrackBean();
}
