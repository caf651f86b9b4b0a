/*
 * Holds everything needed while generating one table widget from a conversation: the subject and
 * session ids, the widget, the parsed intention, the subject schema, the user's authority and the
 * report pool fetched for them. Field lookups search the report pool's measures first and then
 * fall back to the table schemas flattened from the subject's models, turning a field name or id
 * into a TableFieldInfo. refreshCurrentReportPool replaces the pool, and every later measure
 * lookup reads the new one, while the table schemas stay as built in the constructor. Generation
 * steps also share mutable state here: analysis behaviours attached per Item, and an optional
 * current item context that the caller sets and clears.
 */
package com.solberix.plugin.conversation.widget.generate;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.measure.MeasureFullConfigBean;
import com.solberix.dashboard.api.bean.measure.MeasureIndexBean;
import com.solberix.dashboard.api.bean.measure.MeasureValueBean;
import com.solberix.dashboard.api.bean.pool.DataPoolBean;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.field.measure.AbstractMeasureBean;
import com.solberix.dashboard.api.bean.widget.field.measure.BIBusinessModelMeasureBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.model.bi.widget.Item;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.session.SessionSubjectResourceTracker;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.Nullable;

public class FineWidgetGenerationContext implements WidgetGenerationContext {

    private final String subjectId;
    private final String editSessionId;
    private final WidgetBean currentWidget;

    private final Intention currentIntention;
    /**
     * Not final because refreshCurrentReportPool replaces it; measure lookups always read
     * whichever pool is held at the time.
     */
    private FineReportPool reportPool;

    /**
     * Flattened once in the constructor, in model order and then table order, so lookups that
     * return the first match prefer tables of earlier models.
     */
    private final List<TableSchemaBean> tableSchemaBeans;

    private final SubjectSchemaBean subjectSchemaBean;
    private final UserAuthority userAuthority;
    /**
     * Keyed through a HashMap, so two items share one list only when Item's equals and hashCode
     * treat them as equal.
     */
    private final Map<Item, List<AnalysisBehaviour>> attachedAnalysisBehaviours;
    private final List<GlobalBehaviour> allGlobalBehaviours;
    /**
     * Looked up from ConversationContext each time an instance is created; only
     * refreshCurrentReportPool uses it.
     */
    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    /**
     * Null until setCurrentItemContext is called, and null again after clearCurrentItemContext.
     */
    private CurrentItemContext currentItemContext;
    private final SessionSubjectResourceTracker sessionSubjectResourceTracker;
    private final ChartType chartType;


    public FineWidgetGenerationContext(String subjectId, String editSessionId, WidgetBean currentWidget, Intention currentIntention, FineReportPool reportPool,
                                       SubjectSchemaBean subjectSchemaBean,
                                       UserAuthority userAuthority, List<GlobalBehaviour> allGlobalBehaviours,
                                       SessionSubjectResourceTracker sessionSubjectResourceTracker, ChartType chartType) {
        this.attachedAnalysisBehaviours = new HashMap<>();
        this.subjectId = subjectId;
        this.editSessionId = editSessionId;
        this.currentWidget = currentWidget;
        this.currentIntention = currentIntention;
        this.reportPool = reportPool;
        this.subjectSchemaBean = subjectSchemaBean;
        // The stream runs at once, so subjectSchemaBean and its model list must not be null here;
        // a model with no tables adds nothing.
        this.tableSchemaBeans = subjectSchemaBean.getModels().stream().flatMap(m -> m.getTables().stream()).collect(Collectors.toList());
        this.userAuthority = userAuthority;
        this.allGlobalBehaviours = allGlobalBehaviours;
        this.sessionSubjectResourceTracker = sessionSubjectResourceTracker;
        this.chartType = chartType;
    }


    @Override
    public String getSubjectId() {
        return subjectId;
    }

    @Override
    public String getEditSessionId() {
        return editSessionId;
    }

    @Override
    public TableWidgetBean getWidget() {
        // The cast requires the widget given to the constructor to be a TableWidgetBean; any other
        // WidgetBean makes this throw ClassCastException.
        return (TableWidgetBean) currentWidget;
    }

    @Override
    public Intention getCurrentIntention() {
        return currentIntention;
    }

    @Override
    public FineReportPool getCurrentReportPool() {
        return reportPool;
    }

    @Override
    public void refreshCurrentReportPool() {
        // Asks for a pool covering every table and model in the schema, for this user and widget
        // id, and swaps it in so isMeasureField, getMeasureIndex, getMeasureValue and the measure
        // pass of both field lookups see it.
        var tableIds = subjectSchemaBean.findAllTableIds();
        var modelIds = subjectSchemaBean.findAllModelIds();
        reportPool = conversationSubjectService.getReportPool(subjectId, userAuthority, tableIds, modelIds,
                currentWidget.getWid());
    }

    @Override
    public List<TableSchemaBean> getTableSchemaBeans() {
        return tableSchemaBeans;
    }

    @Override
    public Optional<TableFieldInfo> getTableFieldInfoByName(@Nullable String tableName, String fieldName) {
        // First pass over the pool's measures in pool order: the first match wins before any table
        // schema is consulted, even when tableName is given, because measures are not filtered by
        // table.
        for (var measure : getCurrentReportPool().getDataPool().getMeasures()) {
            if (measure.getMeasureValue().getValue() instanceof AbstractMeasureBean) {
                var value = (AbstractMeasureBean) measure.getMeasureValue().getValue();
                if (Objects.equals(value.getTransferName(), fieldName) || Objects.equals(value.getName(), fieldName)) {
                    var tableFieldInfo = new TableFieldInfo();
                    // The name prefers the transfer name, while the transfer name itself is copied
                    // as is and may stay null.
                    tableFieldInfo.setName(value.getTransferName() == null ? value.getName() : value.getTransferName());
                    tableFieldInfo.setTransferName(value.getTransferName());
                    tableFieldInfo.setType(value.getType());
                    tableFieldInfo.setId(value.getId());
                    return Optional.of(tableFieldInfo);
                }
            } else if (measure.getMeasureValue().getValue() instanceof BIBusinessModelMeasureBean) {
                var value = (BIBusinessModelMeasureBean) measure.getMeasureValue().getValue();
                if (Objects.equals(value.getName(), fieldName)) {
                    var tableFieldInfo = new TableFieldInfo();
                    tableFieldInfo.setName(value.getName());
                    tableFieldInfo.setTransferName(value.getName());
                    tableFieldInfo.setType(value.getType());
                    tableFieldInfo.setId(value.getId());
                    return Optional.of(tableFieldInfo);
                }
            }
        }

        Optional<TableFieldDataBean> fieldByNameOptional;
        // With a table name, only tables of exactly that name are searched, trying the transfer
        // name before the original name; without one, every table is searched by transfer name
        // only.
        if (tableName != null) {
            for (var tableSchemaBean : tableSchemaBeans) {
                if (StringUtils.equals(tableSchemaBean.getTableName(), tableName)) {
                    fieldByNameOptional = tableSchemaBean.findFieldByTransferName(fieldName);

                    //如果根据业务包名，字段名找到字段信息
                    if (fieldByNameOptional.isPresent()) {
                        // Cloned so that the id rewrite below does not change the field object
                        // held by the schema.
                        var field = fieldByNameOptional.get().getFieldData().getField().clone();
                        if (SchemaUtil.isDCField(field.getType())) {
                            // For a field type SchemaUtil treats as DC, a table prefix is added:
                            // with table id "t1", a model "t1" whose transfer model id is "m9",
                            // and field id "f3", the id becomes "m9_f3"; with no such model it
                            // becomes "t1_f3".
                            field.setId(getDCTransferTableId(tableSchemaBean.getTableId()) + "_" + field.getId());
                        }
                        return Optional.of(field);
                    }

                    //如果根据业务包名，字段原名找到字段信息
                    fieldByNameOptional = tableSchemaBean.findFieldByName(fieldName);
                    if (fieldByNameOptional.isPresent()) {
                        var field = fieldByNameOptional.get().getFieldData().getField().clone();
                        if (SchemaUtil.isDCField(field.getType())) {
                            field.setId(getDCTransferTableId(tableSchemaBean.getTableId()) + "_" + field.getId());
                        }
                        return Optional.of(field);
                    }
                }
            }
        } else {
            for (var tableSchemaBean : tableSchemaBeans) {
                //在所有表中查找符合的
                fieldByNameOptional = tableSchemaBean.findFieldByTransferName(fieldName);
                if (fieldByNameOptional.isPresent()) {
                    // Here the schema's own field object is returned, not cloned and without the
                    // DC id prefix.
                    return Optional.of(fieldByNameOptional.get().getFieldData().getField());
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Table ids are compared against model ids; the first model with the same id supplies its
     * transfer model id, otherwise the table id itself comes back.
     */
    private String getDCTransferTableId(String tableId) {
        return subjectSchemaBean.getModels().stream().filter(m -> StringUtils.equals(tableId, m.getModelId()))
                .findFirst().map(SubjectModelSchemaBean::getTransferModelId).orElse(tableId);
    }

    @Override
    public boolean containsDCFields() {
        // True when ConversationSubjectUtil recognises the subject id itself as DC, or when at
        // least one model in the schema is marked as belonging to DC.
        return ConversationSubjectUtil.isDCSubjectId(subjectId) || subjectSchemaBean.getModels().stream().anyMatch(SubjectModelSchemaBean::isBelongsToDC);
    }

    @Override
    public Optional<TableFieldInfo> getTableFieldInfoById(String fieldId) {
        // Drops everything up to and including the first underscore, so "m9_aP@@@b" becomes
        // "aP@@@b"; with no underscore, indexOf gives -1 and substring(0) leaves the id unchanged.
        if (containsDCFields() && fieldId.contains("P@@@")) {
            fieldId = fieldId.substring(fieldId.indexOf("_") + 1);
        }
        for (var measure : getCurrentReportPool().getDataPool().getMeasures()) {
            if (measure.getMeasureValue().getValue() instanceof AbstractMeasureBean) {
                var value = (AbstractMeasureBean) measure.getMeasureValue().getValue();
                if (Objects.equals(value.getId(), fieldId)) {
                    var tableFieldInfo = new TableFieldInfo();
                    // As in the by-name lookup, the transfer name is preferred, and the plain name
                    // is the fallback.
                    tableFieldInfo.setName(value.getTransferName() == null ? value.getName() : value.getTransferName());
                    // Unlike the by-name lookup, the transfer name here also falls back to the
                    // plain name, so it is null only when both are.
                    tableFieldInfo.setTransferName(value.getTransferName() == null ? value.getName() : value.getTransferName());
                    tableFieldInfo.setType(value.getType());
                    tableFieldInfo.setId(value.getId());
                    return Optional.of(tableFieldInfo);
                }
            } else if (measure.getMeasureValue().getValue() instanceof BIBusinessModelMeasureBean) {
                var value = (BIBusinessModelMeasureBean) measure.getMeasureValue().getValue();
                if (Objects.equals(value.getId(), fieldId)) {
                    var tableFieldInfo = new TableFieldInfo();
                    tableFieldInfo.setName(value.getName());
                    tableFieldInfo.setTransferName(value.getName());
                    tableFieldInfo.setType(value.getType());
                    tableFieldInfo.setId(value.getId());
                    return Optional.of(tableFieldInfo);
                }
            }
        }
        Optional<TableFieldDataBean> fieldByNameOptional;
        // The first table holding a field with this id wins, and its schema field object is
        // returned directly.
        for (var tableSchemaBean : tableSchemaBeans) {
            fieldByNameOptional = tableSchemaBean.findFieldById(fieldId);
            if (fieldByNameOptional.isPresent()) {
                //根据字段id找到字段信息
                return Optional.of(fieldByNameOptional.get().getFieldData().getField());
            }
        }


        return Optional.empty();
    }

    @Override
    public Optional<TableFieldInfo> getTableFieldInfoOfCountMetric(String tableName, String fieldName, String countDimension) {
        // A field other than the literal "记录数" is resolved by name; if countDimension also
        // resolves, its id is stored under "counterDep" in a new extra-info map that replaces any
        // map the field had.
        if (!StringUtils.equals(fieldName, "记录数")) {
            var tableFieldInfoOptional = getTableFieldInfoByName(tableName, fieldName);
            if (tableFieldInfoOptional.isPresent()) {
                var tableFieldInfo = tableFieldInfoOptional.get();
                getTableFieldInfoByName(tableName, countDimension)
                        .ifPresent(f -> {
                            var extraInfo = new HashMap<String, Object>();
                            extraInfo.put("counterDep", f.getId());
                            tableFieldInfo.setExtraInfo(extraInfo);
                        });
                // Returned even when countDimension does not resolve, in which case no extra info
                // is set.
                return Optional.of(tableFieldInfo);
            }
            return Optional.empty();
        } else {
            // For "记录数" a count field is built for the first table of this name that yields an id.
            for (var tableSchemaBean : tableSchemaBeans) {
                if (StringUtils.equals(tableSchemaBean.getTableName(), tableName)) {
                    // An empty countDimension gives the table id plus "_count-field-id", for
                    // example "t1_count-field-id"; otherwise it gives the id of the field whose
                    // transfer name is countDimension, or null, and the loop then moves on to the
                    // next table of the same name.
                    String fieldId =
                            StringUtils.isEmpty(countDimension) ? (tableSchemaBean.getTableId() + "_" + "count-field-id") :
                                    tableSchemaBean.findFieldByTransferName(countDimension)
                                    .map(f -> f.getFieldData().getField().getId()).orElse(null);
                    if (fieldId != null) {
                        // When DC fields are present, an id containing the marker is prefixed with
                        // the table id and an underscore.
                        if (containsDCFields() && fieldId.contains("P@@@")) {
                            fieldId = tableSchemaBean.getTableId() + "_" + fieldId;
                        }
                        TableFieldInfo countFieldInfo = new TableFieldInfo();
                        countFieldInfo.setName("记录数");
                        countFieldInfo.setTransferName("记录数");
                        // The name, transfer name and type 64 are the same for every count field
                        // built here.
                        countFieldInfo.setType(64);
                        countFieldInfo.setId(fieldId);
                        return Optional.of(countFieldInfo);
                    }
                }
            }
        }
        // Reached when no table has this name or none of them yields an id.
        return Optional.empty();
    }

    @Override
    public Optional<String> getTableIdByFieldId(String fieldId) {
        // Unlike getTableFieldInfoById, the prefix is stripped whenever the marker appears,
        // without checking containsDCFields.
        if (fieldId.contains("P@@@")) {
            fieldId = fieldId.substring(fieldId.indexOf("_") + 1);
        }
        String finalFieldId = fieldId;
        return tableSchemaBeans.stream().filter(t -> t.getFields().stream().anyMatch(f -> Objects.equals(f.getFieldData().getField().getId(), finalFieldId)))
                .findFirst()
                .map(TableSchemaBean::getTableId);
    }

    @Override
    public Optional<String> getEngineTypeByFieldId(String fieldId) {
        // The id is compared as given, with no prefix stripping, so a prefixed id matches no field
        // here.
        return tableSchemaBeans.stream().filter(t -> t.getFields().stream().anyMatch(f -> Objects.equals(f.getFieldData().getField().getId(), fieldId)))
                .findFirst()
                .map(TableSchemaBean::getEngineType);
    }


    @Override
    public boolean isMeasureField(String fieldName) {
        // Matches on the measure index name only, never on field transfer names, and reads the
        // pool currently held.
        DataPoolBean dataPool = reportPool.getDataPool();
        return dataPool.getMeasures().stream().anyMatch(measure -> StringUtils.equals(measure.getMeasureIndex().getName(), fieldName));
    }


    @Override
    public Optional<MeasureIndexBean> getMeasureIndex(String fieldName) {
        DataPoolBean dataPool = reportPool.getDataPool();
        // findAny may return any one of several measures that share the name.
        return dataPool.getMeasures().stream().map(MeasureFullConfigBean::getMeasureIndex).filter(measureIndex -> StringUtils.equals(measureIndex.getName(), fieldName)).findAny();
    }

    @Override
    public Optional<MeasureValueBean> getMeasureValue(String fieldName) {
        DataPoolBean dataPool = reportPool.getDataPool();
        return dataPool.getMeasures().stream().filter(measure -> StringUtils.equals(measure.getMeasureIndex().getName(), fieldName)).map(MeasureFullConfigBean::getMeasureValue).findAny();
    }

    @Override
    public List<AnalysisBehaviour> getAttachedAnalysisBehaviours(Item item) {
        // Returns the stored list itself, so changing it changes what later calls see; an item
        // with nothing attached gets an empty list.
        return ListUtils.emptyIfNull(this.attachedAnalysisBehaviours.get(item));
    }

    @Override
    public void addAttachedAnalysisBehaviour(Item item, AnalysisBehaviour analysisBehaviour) {
        // The list is created with the item's first behaviour; behaviours keep their insertion
        // order, and adding the same one twice keeps both.
        this.attachedAnalysisBehaviours.computeIfAbsent(item, k -> new ArrayList<>()).add(analysisBehaviour);
    }

    @Override
    public List<GlobalBehaviour> getAllGlobalBehaviours() {
        return allGlobalBehaviours;
    }

    @Override
    public Optional<CurrentItemContext> getCurrentItemContext() {
        // Empty before the first setCurrentItemContext and after clearCurrentItemContext.
        return Optional.ofNullable(currentItemContext);
    }

    @Override
    public SessionSubjectResourceTracker getResourceTracker() {
        return sessionSubjectResourceTracker;
    }

    @Override
    public ChartType getChartType() {
        return chartType;
    }

    public void clearCurrentItemContext() {
        this.currentItemContext = null;
    }

    public void setCurrentItemContext(CurrentItemContext currentItemContext) {
        this.currentItemContext = currentItemContext;
    }

    /**
     * Immutable holder for the global behaviour, item id and resolved field of the item a
     * generation step is working on.
     */
    public static class FineCurrentItemContext implements CurrentItemContext {
        private final GlobalBehaviour currentGlobalBehaviour;
        private final String currentItemId;
        private final TableFieldInfo currentTableFieldInfo;

        public FineCurrentItemContext(GlobalBehaviour currentGlobalBehaviour, String currentItemId,
                                      TableFieldInfo currentTableFieldInfo) {
            this.currentGlobalBehaviour = currentGlobalBehaviour;
            this.currentItemId = currentItemId;
            this.currentTableFieldInfo = currentTableFieldInfo;
        }

        @Override
        public GlobalBehaviour getCurrentGlobalBehaviour() {
            return currentGlobalBehaviour;
        }

        @Override
        public String getCurrentItemId() {
            return currentItemId;
        }

        @Override
        public TableFieldInfo getCurrentItemTableFieldInfo() {
            return currentTableFieldInfo;
        }
    }
}
