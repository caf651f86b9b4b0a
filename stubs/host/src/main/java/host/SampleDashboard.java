package host;

import com.fr.decision.authority.data.Authority;
import com.fr.decision.solberix.data.BiReportExpandRecord;
import com.solberix.common.api.bo.dashboard.ReportBO;
import com.solberix.common.api.bo.dashboard.WidgetBO;
import com.solberix.common.api.bo.subject.SubjectBO;
import com.solberix.common.api.structure.dashboard.report.ReportConfig;
import com.solberix.common.api.structure.dashboard.report.ReportIndex;
import com.solberix.common.api.structure.dashboard.widget.WidgetConfig;
import com.solberix.common.api.structure.dashboard.widget.WidgetIndex;
import com.solberix.common.api.structure.subject.SubjectPublishRecordInfo;
import com.solberix.common.api.structure.subject.SubjectSubItemInfo;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.report.widget.ReportDataWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportWidgetBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.dimension.group.TypeGroupBean;
import com.solberix.dashboard.api.bean.widget.dimension.sort.DimensionTargetSortBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.query.WidgetQueryInfoBean;
import com.solberix.dashboard.api.bean.widget.style.Bounds;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import java.util.ArrayList;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Host stand-in: the saved dashboard of the sample data set (host.SampleData), described in
 * sample/subject.properties: one dashboard of the sample subject holding one table widget over the
 * sample table. Each call builds a fresh copy, since callers change the widgets they are handed;
 * the widget's rows are computed by host.SampleWidgetExecutor.
 */
public final class SampleDashboard {

    /** The summary group types of the widget executor: 3 sum, 4 max, 5 min, 6 average. */
    private static final Map<String, Integer> SUMMARY_TYPES = Map.of("sum", 3, "max", 4, "min", 5, "avg", 6);

    /** The dimension type of a counter, which counts rows. */
    private static final int COUNTER_TYPE = 10;

    /** The dimension type of a number field, which a measure column is. */
    private static final int NUMBER_TYPE = 2;

    private SampleDashboard() {
    }

    public static boolean isDashboard(String reportId) {
        return reportId != null && Objects.equals(SampleData.get().property("dashboard.id"), reportId);
    }

    /** The platform's entry type of a published BI dashboard. */
    private static final int BI_PUBLISH_TYPE = 201;

    /** The id of the top of the platform's directory. */
    private static final String DIRECTORY_ROOT = "decision-directory-root";

    /** The publish item type of a dashboard (report). */
    private static final int REPORT_ITEM_TYPE = 4;

    /**
     * The sample dashboard as published to the platform's directory: an entry at the top of the
     * directory whose publish record, the sample subject's, holds the dashboard. The entry, its
     * publish record and the dashboard share the dashboard's id.
     */
    public static Authority entry() {
        SampleData data = SampleData.get();
        BiReportExpandRecord expand = new BiReportExpandRecord();
        expand.setTemplateId(data.property("dashboard.id"));
        Authority entry = new Authority();
        entry.setId(data.property("dashboard.id"));
        entry.setDisplayName(data.property("dashboard.name"));
        entry.setParentId(DIRECTORY_ROOT);
        entry.setExpandType(BI_PUBLISH_TYPE);
        entry.setExpandDataRecord(expand);
        return entry;
    }

    /** The publish record of the sample dashboard's entry, when the id is its id. */
    public static Optional<SubjectPublishRecordInfo> publishRecord(String publishId) {
        if (!isDashboard(publishId)) {
            return Optional.empty();
        }
        SubjectSubItemInfo item = new SubjectSubItemInfo();
        item.setItemId(publishId);
        item.setItemType(REPORT_ITEM_TYPE);
        SubjectPublishRecordInfo record = new SubjectPublishRecordInfo();
        record.setSubjectId(SampleData.get().getSubjectId());
        record.setItems(new ArrayList<>(List.of(item)));
        return Optional.of(record);
    }

    /** The sample subject with its publish record (the sample dashboard's, keyed by its id), when the id is its id. */
    public static Optional<SubjectBO> subjectBO(String subjectId) {
        if (!SampleData.get().isSubject(subjectId)) {
            return Optional.empty();
        }
        SubjectBO subject = new SubjectBO();
        subject.setId(subjectId);
        String dashboardId = SampleData.get().property("dashboard.id");
        publishRecord(dashboardId).ifPresent(record -> subject.getPublishRecordInfos().put(dashboardId, record));
        return Optional.of(subject);
    }

    /** The sample dashboard's configuration, when the id is its id. */
    public static Optional<ReportBean> report(String reportId) {
        return isDashboard(reportId) ? Optional.of(report()) : Optional.empty();
    }

    /** The sample dashboard as a business object of the sample subject, when the id is its id. */
    public static Optional<ReportBO> reportBO(String reportId) {
        return isDashboard(reportId) ? Optional.of(reportBO(report(), SampleData.get().getSubjectId())) : Optional.empty();
    }

    /** The dashboard as a business object of the subject, holding the widgets of its configuration. */
    public static ReportBO reportBO(ReportBean reportBean, String subjectId) {
        SubjectBO subject = new SubjectBO();
        subject.setId(subjectId);
        ReportConfig config = new ReportConfig();
        config.setConfig(reportBean);
        ReportBO report = new ReportBO();
        report.setId(reportBean.getReportId());
        ReportIndex index = new ReportIndex();
        index.setReportId(reportBean.getReportId());
        index.setName(reportBean.getReportName());
        report.setIndex(index);
        report.setBelongSubject(subject);
        report.setConfig(config);
        report.getWidgets().addAll(reportBean.getWidgets().keySet());
        return report;
    }

    /** The sample dashboard's widget as a stored widget, when the id is its id. */
    public static Optional<WidgetBO> widgetBO(String widgetId) {
        SampleData data = SampleData.get();
        if (widgetId == null || !Objects.equals(data.property("dashboard.widget.id"), widgetId)) {
            return Optional.empty();
        }
        WidgetConfig config = new WidgetConfig();
        config.setWidgetId(widgetId);
        config.setConfig(widget(data));
        WidgetIndex index = new WidgetIndex();
        index.setName(SavedResources.INSTANCE.sampleName(widgetId, data.property("dashboard.widget.name")));
        WidgetBO widget = new WidgetBO();
        widget.setConfig(config);
        widget.setIndex(index);
        return Optional.of(widget);
    }

    /** The sample dashboard's widget, naming the dashboard it stands in, when the id is its id. */
    public static Optional<WidgetBean> widget(String widgetId) {
        SampleData data = SampleData.get();
        if (widgetId == null || !Objects.equals(data.property("dashboard.widget.id"), widgetId)) {
            return Optional.empty();
        }
        TableWidgetBean widget = widget(data);
        widget.setReportId(data.property("dashboard.id"));
        return Optional.of(widget);
    }

    private static ReportBean report() {
        SampleData data = SampleData.get();
        ReportBean report = new ReportBean();
        report.setReportId(data.property("dashboard.id"));
        report.setReportName(SavedResources.INSTANCE.sampleName(report.getReportId(), data.property("dashboard.name")));
        TableWidgetBean widget = widget(data);
        Map<String, WidgetBean> widgets = new LinkedHashMap<>();
        widgets.put(widget.getWid(), widget);
        report.setWidgets(widgets);
        ReportDataWidgetBean placed = new ReportDataWidgetBean();
        placed.setRealWidgetId(widget.getWid());
        placed.setTitle(widget.getName());
        String[] bounds = data.property("dashboard.widget.bounds").split(",");
        Bounds placedAt = new Bounds();
        placedAt.setLeft(Double.parseDouble(bounds[0].trim()));
        placedAt.setTop(Double.parseDouble(bounds[1].trim()));
        placedAt.setWidth(Double.parseDouble(bounds[2].trim()));
        placedAt.setHeight(Double.parseDouble(bounds[3].trim()));
        placed.setBounds(placedAt);
        Map<String, ReportWidgetBean> reportWidgets = new LinkedHashMap<>();
        reportWidgets.put("report_" + widget.getWid(), placed);
        report.setReportWidgets(reportWidgets);
        return report;
    }

    /**
     * The table widget, a group table (type 1): a grouping dimension per dimension column, a
     * summarised one per measure column (shown in that order), and the sort on one of the columns.
     */
    private static TableWidgetBean widget(SampleData data) {
        String widgetId = data.property("dashboard.widget.id");
        TableWidgetBean widget = new TableWidgetBean();
        widget.setWid(widgetId);
        widget.setType(1);
        widget.setName(SavedResources.INSTANCE.sampleName(widgetId, data.property("dashboard.widget.name")));
        WidgetQueryInfoBean queryInfo = new WidgetQueryInfoBean();
        queryInfo.setWidgetId(widgetId);
        queryInfo.setSubjectId(data.getSubjectId());
        queryInfo.setMeasureTables(new HashMap<>());
        widget.setQueryInfo(queryInfo);
        for (String column : data.property("dashboard.widget.dimensions").split(",")) {
            WidgetDimensionBean dimension = dimension(data, widgetId, column.trim());
            widget.getDimensions().put(dimension.getId(), dimension);
            widget.getView().getDimension().add(dimension.getId());
        }
        String[] sort = data.property("dashboard.widget.sort").split(":");
        for (String measure : data.property("dashboard.widget.measures").split(",")) {
            String[] columnAndSummary = measure.trim().split(":");
            WidgetDimensionBean dimension = dimension(data, widgetId, columnAndSummary[0]);
            String summary = columnAndSummary.length > 1 ? columnAndSummary[1] : "sum";
            if ("count".equals(summary)) {
                dimension.setType(COUNTER_TYPE);
            } else {
                dimension.setType(NUMBER_TYPE);
                TypeGroupBean group = new TypeGroupBean();
                group.setType(SUMMARY_TYPES.getOrDefault(summary, 3));
                dimension.setGroup(group);
            }
            widget.getDimensions().put(dimension.getId(), dimension);
            widget.getView().getViews().add(dimension.getId());
            WidgetMeasureBean widgetMeasure = new WidgetMeasureBean();
            widgetMeasure.setId(dimension.getId());
            if (columnAndSummary[0].equals(sort[0])) {
                DimensionTargetSortBean order = new DimensionTargetSortBean();
                order.setType(sort.length > 1 && "desc".equals(sort[1]) ? 1 : 0);
                order.setSortTarget(dimension.getId());
                FieldGroupMeasuresValue value = new FieldGroupMeasuresValue();
                value.setSort(order);
                widgetMeasure.getGroup().put(dimension.getId(), value);
            }
            widget.getWidgetMeasures().add(widgetMeasure);
        }
        return widget;
    }

    private static WidgetDimensionBean dimension(SampleData data, String widgetId, String column) {
        SampleData.Field field = Objects.requireNonNull(data.field(column), column);
        WidgetDimensionBean dimension = new WidgetDimensionBean();
        dimension.setId(widgetId + "." + column);
        dimension.setFieldId(field.getId());
        dimension.setName(field.getName());
        dimension.setUsed(true);
        return dimension;
    }
}
