package com.solberix.common.api.bo;

import com.solberix.common.api.bo.dashboard.ReportBO;
import com.solberix.common.api.bo.dashboard.WidgetBO;
import com.solberix.common.api.bo.subject.SubjectBO;
import com.solberix.common.api.structure.subject.SubjectPublishRecordInfo;
import com.solberix.common.api.structure.subject.SubjectSubItemOrderInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Host stand-in: the BI platform's CommonConfBOManager, with only the members the plug-in calls.
 */
public class CommonConfBOManager {

    private static final Bundle BUNDLE = new Bundle();

    public static Bundle getBundle() {
        return BUNDLE;
    }

    /**
     * The configured business objects. The BI configuration is not rebuilt, so there are none.
     */
    public static class Bundle {

        private final Reports reports = new Reports();

        public Reports reports() {
            return reports;
        }

        private final Widgets widgets = new Widgets();

        public Widgets widgets() {
            return widgets;
        }

        private final Subjects subjects = new Subjects();

        public Subjects subjects() {
            return subjects;
        }

        private final SubjectPublishes subjectPublish = new SubjectPublishes();

        public SubjectPublishes subjectPublish() {
            return subjectPublish;
        }

        private final Singles<SubjectSubItemOrderInfo> subjectSubItemOrder = new Singles<>();

        public Singles<SubjectSubItemOrderInfo> subjectSubItemOrder() {
            return subjectSubItemOrder;
        }

        private final Singles<String> subjectWidgetSubjectMapping = new Singles<>();

        /**
         * The subject id of each subject widget; this host keeps no widgets, so none is known.
         */
        public Singles<String> subjectWidgetSubjectMapping() {
            return subjectWidgetSubjectMapping;
        }
    }

    public static class Reports {

        /**
         * The report of that id: one saved (host.SavedResources) or the sample data set's dashboard
         * (host.SampleDashboard), else none.
         */
        public Optional<ReportBO> reportFromId(String reportId) {
            return host.SavedResources.INSTANCE.reportBO(reportId);
        }

        /**
         * Each asked id with its report, empty when there is none.
         */
        public Map<String, Optional<ReportBO>> reportFromId(Collection<String> reportIds) {
            Map<String, Optional<ReportBO>> result = new LinkedHashMap<>();
            for (String reportId : reportIds) {
                result.put(reportId, reportFromId(reportId));
            }
            return result;
        }
    }

    public static class Widgets {

        /**
         * The widget of that id: the sample data set's dashboard widget (host.SampleDashboard), else none.
         */
        public Optional<WidgetBO> widgetFromId(String widgetId) {
            return host.SampleDashboard.widgetBO(widgetId);
        }

        /**
         * Each asked id with its widget, empty when there is none.
         */
        public Map<String, Optional<WidgetBO>> widgetFromId(Collection<String> widgetIds) {
            Map<String, Optional<WidgetBO>> result = new LinkedHashMap<>();
            for (String widgetId : widgetIds) {
                result.put(widgetId, widgetFromId(widgetId));
            }
            return result;
        }
    }

    public static class Subjects {

        /**
         * The subject of that id: the sample data set's subject with its publish records
         * (host.SampleDashboard), else none.
         */
        public Optional<SubjectBO> fromId(String subjectId) {
            return host.SampleDashboard.subjectBO(subjectId);
        }
    }

    public static class SubjectPublishes {

        /**
         * The publish records found for the asked ids, by id (the sample dashboard's,
         * host.SampleDashboard); ids without a record are absent.
         */
        public Map<String, SubjectPublishRecordInfo> fromId(Collection<String> publishIds) {
            Map<String, SubjectPublishRecordInfo> found = new HashMap<>();
            for (String publishId : publishIds) {
                host.SampleDashboard.publishRecord(publishId).ifPresent(record -> found.put(publishId, record));
            }
            return found;
        }
    }

    /**
     * One piece of information per id.
     */
    public static class Singles<T> {

        public Single<T> single(String id) {
            return new Single<>(null);
        }
    }

    public static class Single<T> {
        private final T info;

        public Single(T info) {
            this.info = info;
        }

        public T getInfo() {
            return info;
        }
    }
}
