/*
 * Declares what a widget generation step can read and change: the identifying ids, the widget and
 * intention, a report pool that can be refreshed, lookups that resolve field names and ids into
 * TableFieldInfo or measures, and behaviour state shared between steps. In
 * FineWidgetGenerationContext, the lookups search the pool's measures before the table schemas,
 * and a refresh changes which pool later measure lookups read.
 */
package com.solberix.plugin.conversation.widget.generate;

import com.solberix.dashboard.api.bean.measure.MeasureIndexBean;
import com.solberix.dashboard.api.bean.measure.MeasureValueBean;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.model.bi.widget.Item;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.session.SessionSubjectResourceTracker;
import com.solberix.plugin.conversation.type.ChartType;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public interface WidgetGenerationContext {

    String getSubjectId();

    String getEditSessionId();

    TableWidgetBean getWidget();

    Intention getCurrentIntention();

    FineReportPool getCurrentReportPool();

    void refreshCurrentReportPool();

    List<TableSchemaBean> getTableSchemaBeans();

    /**
     * tableName may be null; FineWidgetGenerationContext then searches every table, by transfer
     * name only.
     */
    Optional<TableFieldInfo> getTableFieldInfoByName(@Nullable String tableName, String fieldName);

    /**
     * fieldName is compared with the literal "记录数" to choose between resolving a real field and
     * building a count field.
     */
    Optional<TableFieldInfo> getTableFieldInfoOfCountMetric(String tableName, String fieldName, String countDimension);

    Optional<TableFieldInfo> getTableFieldInfoById(String fieldId);

    boolean containsDCFields();

    Optional<String> getTableIdByFieldId(String fieldId);

    Optional<String> getEngineTypeByFieldId(String fieldId);

    boolean isMeasureField(String fieldName);

    Optional<MeasureIndexBean> getMeasureIndex(String fieldName);

    Optional<MeasureValueBean> getMeasureValue(String fieldName);

    List<AnalysisBehaviour> getAttachedAnalysisBehaviours(Item item);

    void addAttachedAnalysisBehaviour(Item item, AnalysisBehaviour analysisBehaviour);

    List<GlobalBehaviour> getAllGlobalBehaviours();

    /**
     * Empty while no item is being processed; FineWidgetGenerationContext holds it until the
     * caller clears it.
     */
    Optional<CurrentItemContext> getCurrentItemContext();

    SessionSubjectResourceTracker getResourceTracker();

    ChartType getChartType();

    interface CurrentItemContext {
        GlobalBehaviour getCurrentGlobalBehaviour();

        String getCurrentItemId();

        TableFieldInfo getCurrentItemTableFieldInfo();
    }

}
