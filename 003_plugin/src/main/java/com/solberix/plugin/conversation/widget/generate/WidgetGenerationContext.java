/*
 * Declares the context that a widget generator reads and writes while it builds one table widget:
 * subject and session ids, intention, report pool, schema, field and measure lookups, per-item
 * analysis behaviours, the current item, calculated-column origin info, chart type and language.
 * Field and measure lookups return Optional when nothing matches, while calculated-column origin
 * info is returned as a nullable value.
 */
package com.solberix.plugin.conversation.widget.generate;

import com.solberix.dashboard.api.bean.measure.MeasureIndexBean;
import com.solberix.dashboard.api.bean.measure.MeasureValueBean;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.ai.base.model.bi.widget.Item;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.widget.generate.bean.AddCalculatedColumnOriginInfoBean;
import com.fr.i18n.LanguageConfig;

import java.util.List;
import java.util.Locale;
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
     * A null table name asks for a search across all tables instead of within one named table.
     */
    Optional<TableFieldInfo> getTableFieldInfoByName(@Nullable String tableName, String fieldName);

    Optional<TableFieldInfo> getTableFieldInfoOfCountMetric(String tableName, String fieldName, String countDimension);

    Optional<TableFieldInfo> getTableFieldInfoById(String fieldId);

    boolean containsDCFields();

    /**
     * Whether the schema holds runtime (business-model) fields whose ids need the model prefix.
     * Defaults to containsDCFields, the older name of the same check.
     */
    default boolean containsRuntimeModelFields() {
        return containsDCFields();
    }

    Optional<String> getTableIdByFieldId(String fieldId);

    Optional<String> getEngineTypeByFieldId(String fieldId);

    SubjectSchemaBean getSubjectSchemaBean();

    boolean isMeasureField(String fieldName);

    Optional<MeasureIndexBean> getMeasureIndex(String fieldName);

    Optional<MeasureValueBean> getMeasureValue(String newMeasureBeanId);

    boolean isMeasureFieldById(String fieldId);

    Optional<MeasureIndexBean> getMeasureIndexById(String targetId);

    Optional<MeasureValueBean> getMeasureValueById(String targetId);

    List<AnalysisBehaviour> getAttachedAnalysisBehaviours(Item item);

    void addAttachedAnalysisBehaviour(Item item, AnalysisBehaviour analysisBehaviour);

    List<GlobalBehaviour> getAllGlobalBehaviours();

    Optional<CurrentItemContext> getCurrentItemContext();

    void putAddCalculatedColumnOriginInfo(String id, AddCalculatedColumnOriginInfoBean originInfoBean);

    /**
     * Returns null, not an empty Optional, when nothing is stored for the id.
     */
    @Nullable
    AddCalculatedColumnOriginInfoBean getAddCalculatedColumnOriginInfoBean(String id);

    ChartType getChartType();

    /**
     * Implementations that do not override this get the locale from the global LanguageConfig
     * instance rather than from the conversation.
     */
    default Locale getContextLanguage() {
        return LanguageConfig.getInstance().getLocale();
    }

    /**
     * Describes the single item currently being generated: its global behaviour, its item id and
     * its resolved field info.
     */
    interface CurrentItemContext {
        GlobalBehaviour getCurrentGlobalBehaviour();

        String getCurrentItemId();

        TableFieldInfo getCurrentItemTableFieldInfo();
    }
}
