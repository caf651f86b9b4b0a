/*
 * Records the ids of widgets, measures and reports created during one conversation session, in
 * three separate lists that keep insertion order and duplicates. SubjectEditSessionListener reads
 * these ids when the session closes and deletes those items from the subject.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.plugin.conversation.bean.session.SubjectResourceTrackBean;

import java.util.ArrayList;
import java.util.List;

public class FineSessionSubjectResourceTracker implements SessionSubjectResourceTracker {

    private final List<String> widgetIds = new ArrayList<>();
    private final List<String> measureIds = new ArrayList<>();
    private final List<String> reportIds = new ArrayList<>();

    @Override
    public void addWidget(String widgetId) {
        widgetIds.add(widgetId);
    }

    @Override
    public void addWidgets(List<String> widgetIds) {
        this.widgetIds.addAll(widgetIds);
    }

    @Override
    public void addMeasure(String measureId) {
        measureIds.add(measureId);
    }

    @Override
    public void addMeasures(List<String> measureIds) {
        this.measureIds.addAll(measureIds);
    }

    @Override
    public void addReport(String reportId) {
        reportIds.add(reportId);
    }

    @Override
    public void addReports(List<String> reportIds) {
        this.reportIds.addAll(reportIds);
    }

    @Override
    public List<String> getWidgetIds() {
        // Getters hand out the live lists, so external changes alter what will later be cleaned
        // up.
        return widgetIds;
    }

    @Override
    public List<String> getMeasureIds() {
        return measureIds;
    }

    @Override
    public List<String> getReportIds() {
        return reportIds;
    }

    @Override
    public SubjectResourceTrackBean getSubjectResourceTrackBean() {
        // Argument order is measures, reports, widgets; the bean receives the live lists rather
        // than snapshots taken here.
        return new SubjectResourceTrackBean(measureIds, reportIds, widgetIds);
    }

}
