/*
 * Carries the state used while generating a table widget: ids, the widget, the intention, the
 * report pool, the flattened table schemas, global behaviours, chart type and language. Field
 * lookups by name or id search the report pool's data-pool measures first, then fall back to the
 * subject schema's tables. refreshCurrentReportPool swaps in a new pool from
 * ConversationSubjectService, and every later measure lookup reads that new pool. The context also
 * holds working state while a widget is built: analysis behaviours attached per Item,
 * calculated-column origin info keyed by id, and a current item context set and cleared through
 * setters.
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
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.ai.base.model.bi.widget.Item;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.schema.MetricSetSchemaMetadata;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.bean.AddCalculatedColumnOriginInfoBean;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FineWidgetGenerationContext implements WidgetGenerationContext {
    private final String subjectId;
    private final String editSessionId;
    private final WidgetBean currentWidget;
    private final Intention currentIntention;
    /**
     * Not final because refreshCurrentReportPool replaces it; every measure lookup reads this
     * field, so results depend on whether a refresh has happened.
     */
    private FineReportPool reportPool;
    /**
     * Built once in the constructor by flattening every model's tables in model order;
     * refreshCurrentReportPool does not rebuild it, and loops over it return the first match in
     * that order.
     */
    private final List<TableSchemaBean> tableSchemaBeans;
    private final SubjectSchemaBean subjectSchemaBean;
    private final UserAuthority userAuthority;
    /**
     * Keyed by Item through its equals and hashCode; each Item maps to the behaviours added for
     * it, in the order they were added.
     */
    private final Map<Item, List<AnalysisBehaviour>> attachedAnalysisBehaviours = new HashMap<>();
    private final List<GlobalBehaviour> allGlobalBehaviours;
    /**
     * Looked up from ConversationContext once, when each instance is created, and used only to
     * reload the report pool.
     */
    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    /**
     * Null until setCurrentItemContext is called and again after clearCurrentItemContext;
     * getCurrentItemContext reports that as an empty Optional.
     */
    private CurrentItemContext currentItemContext;
    /**
     * Origin info for calculated columns, keyed by column id; a second put with the same id
     * replaces the first.
     */
    private final Map<String, AddCalculatedColumnOriginInfoBean> formulaOriginalInfos = new HashMap<>();
    private final ChartType chartType;
    private final Locale contextLanguage;

    public FineWidgetGenerationContext(String subjectId, String editSessionId, WidgetBean currentWidget, Intention currentIntention, FineReportPool reportPool, SubjectSchemaBean subjectSchemaBean, UserAuthority userAuthority, List<GlobalBehaviour> allGlobalBehaviours, ChartType chartType, Locale contextLanguage) {
        this.subjectId = subjectId;
        this.editSessionId = editSessionId;
        this.currentWidget = currentWidget;
        this.currentIntention = currentIntention;
        this.reportPool = reportPool;
        this.subjectSchemaBean = subjectSchemaBean;
        // subjectSchemaBean must be non-null with non-null models and tables here, or construction
        // throws a NullPointerException.
        this.tableSchemaBeans = subjectSchemaBean.getModels().stream().flatMap(m -> m.getTables().stream()).collect(Collectors.toList());
        this.userAuthority = userAuthority;
        this.allGlobalBehaviours = allGlobalBehaviours;
        this.chartType = chartType;
        this.contextLanguage = contextLanguage;
    }

    @Override
    public String getSubjectId() {
        return this.subjectId;
    }

    @Override
    public String getEditSessionId() {
        return this.editSessionId;
    }

    @Override
    public TableWidgetBean getWidget() {
        // Narrows the stored widget to a table widget; a WidgetBean of any other runtime type
        // makes this throw ClassCastException.
        return (TableWidgetBean) this.currentWidget;
    }

    @Override
    public Intention getCurrentIntention() {
        return this.currentIntention;
    }

    @Override
    public FineReportPool getCurrentReportPool() {
        return this.reportPool;
    }

    @Override
    public void refreshCurrentReportPool() {
        // Requests the pool for every table and every transfer model in the subject, scoped to the
        // user's authority and this widget's wid.
        List<String> tableIds = this.subjectSchemaBean.findAllTableIds();
        List<String> modelIds = this.subjectSchemaBean.findAllTransferModelIds();
        this.reportPool = this.conversationSubjectService.getReportPool(this.subjectId, this.userAuthority, tableIds, modelIds, this.currentWidget.getWid());
    }

    @Override
    public List<TableSchemaBean> getTableSchemaBeans() {
        return this.tableSchemaBeans;
    }

    /**
     * 先从维度里找，没有就从数据表找
     *
     * @param tableName      表名
     * @param dimensionName  维度名
     * @return 维度字段信息
     */
    @Override
    public Optional<TableFieldInfo> getTableFieldInfoByName(@Nullable String tableName, String dimensionName) {

        // 优先从数据池中的字段里匹配
        for (MeasureFullConfigBean measure : this.getCurrentReportPool().getDataPool().getMeasures()) {
            // Pool measures are checked in pool order and the first match wins, so a pool field
            // shadows a schema field with the same name.
            MeasureValueBean measureValue = measure.getMeasureValue();
            // Table-scoped measures match on transfer name or name through measureBeanEquals and
            // also carry their target ids.
            if (measureValue.getValue() instanceof AbstractMeasureBean) {
                AbstractMeasureBean value = (AbstractMeasureBean) measureValue.getValue();

                // An unknown tableName also yields a null id, which measureBeanEquals treats like
                // no table at all, so such a name matches measures of every table.
                final String tableId = tableName == null ? null : getTableIdByName(tableName);
                boolean equals = measureBeanEquals(tableId, dimensionName, measureValue);
                if (equals) {
                    TableFieldInfo tableFieldInfo = new TableFieldInfo();
                    // The transfer name is preferred for both name and transferName, falling back
                    // to the raw name when it is null.
                    tableFieldInfo.setName(value.getTransferName() == null ? value.getName() : value.getTransferName());
                    tableFieldInfo.setTransferName(value.getTransferName() == null ? value.getName() : value.getTransferName());
                    tableFieldInfo.setType(value.getType());
                    tableFieldInfo.setId(value.getId());
                    // The TableFieldInfo was just created, so its extra info is usually absent and
                    // a new map is made; the null check keeps any map the bean may supply.
                    Map<String, Object> extraInfo = tableFieldInfo.getExtraInfo() == null ? new HashMap<>() : tableFieldInfo.getExtraInfo();
                    extraInfo.put("targetId", value.getTargetIds());
                    tableFieldInfo.setExtraInfo(extraInfo);
                    return Optional.of(tableFieldInfo);
                }

            } else if (measureValue.getValue().getClass().getSimpleName().contains("BIBusinessModelMeasureBean")) {
                BIBusinessModelMeasureBean value = (BIBusinessModelMeasureBean) measureValue.getValue();
                if (Objects.equals(value.getName(), dimensionName)) {
                    TableFieldInfo tableFieldInfo = new TableFieldInfo();
                    tableFieldInfo.setName(value.getName());
                    tableFieldInfo.setTransferName(value.getName());
                    tableFieldInfo.setType(value.getType());
                    tableFieldInfo.setId(value.getId());
                    return Optional.of(tableFieldInfo);
                }
            }
        }

        // With a table name, only tables of that exact name are searched, transfer name first and
        // plain name second; without one, every table is searched by transfer name only.
        if (tableName != null) {
            for (TableSchemaBean tableSchemaBean : this.tableSchemaBeans) {
                if (StringUtils.equals(tableSchemaBean.getTableName(), tableName)) {
                    // 优先匹配别名
                    Optional<TableFieldDataBean> fieldByName = tableSchemaBean.findFieldByTransferName(dimensionName);
                    if (fieldByName.isPresent()) {
                        // The schema field is cloned before its id may be rewritten, so the stored
                        // schema is not changed.
                        TableFieldInfo field = fieldByName.get().getFieldData().getField().clone();
                        if (SchemaUtil.isBusinessModelField(field.getType())) {
                            // Business-model field ids get the table's transfer model id as a
                            // prefix, or the table id when the table has no transfer model; for
                            // example table t1 with transfer model m9 and field f3 gives m9_f3,
                            // while without a model it gives t1_f3.
                            field.setId(getTransferModelId(tableSchemaBean.getTableId()) + "_" + field.getId());
                        }
                        return Optional.of(field);
                    }

                    Optional<TableFieldDataBean> tableSchemaBeanFieldByName = tableSchemaBean.findFieldByName(dimensionName);

                    if (tableSchemaBeanFieldByName.isPresent()) {
                        TableFieldInfo field = tableSchemaBeanFieldByName.get().getFieldData().getField().clone();
                        if (SchemaUtil.isBusinessModelField(field.getType())) {
                            field.setId(getTransferModelId(tableSchemaBean.getTableId()) + "_" + field.getId());
                        }
                        return Optional.of(field);
                    }
                }
            }
        } else {
            // 不需要传入表名时，只用别名匹配字段
            for (TableSchemaBean tableSchemaBean : this.tableSchemaBeans) {
                Optional<TableFieldDataBean> fieldByName = tableSchemaBean.findFieldByTransferName(dimensionName);
                if (fieldByName.isPresent()) {
                    // Unlike the named-table branch, this returns the schema's own field object
                    // without cloning or prefixing its id.
                    return Optional.of(fieldByName.get().getFieldData().getField());
                }
            }
        }
        // Empty when neither the pool nor any table has a field with that name.
        return Optional.empty();
    }

    @Nullable
    private String getTableIdByName(@NotNull String tableName) {
        Optional<TableSchemaBean> tableByTableName = subjectSchemaBean.findTableByTableName(tableName);
        return tableByTableName.map(TableSchemaBean::getTableId).orElse(null);
    }

    private boolean measureBeanEquals(@Nullable String tableId, String dimensionName, MeasureValueBean measureValue) {
        // A measure is a candidate when no table id was resolved, when the id is the public_fields
        // marker, when the measure lists the table, or when any model needs id transfer; for
        // example table id t1 against a measure listing only t2, with no such model, gives false.
        if (isEmptyTableIdOrPublicFields(tableId) || measureValue.getTableNames().contains(tableId) || containsRuntimeModelFields()) {
            AbstractMeasureBean measureValueValue = (AbstractMeasureBean) measureValue.getValue();
            // An empty or null transfer name falls back to comparing the plain name, so a measure
            // is never matched on both.
            return StringUtils.isNotEmpty(measureValueValue.getTransferName())
                    ? Objects.equals(measureValueValue.getTransferName(), dimensionName)
                    : Objects.equals(measureValueValue.getName(), dimensionName);
        }
        return false;
    }

    private static boolean isEmptyTableIdOrPublicFields(@Nullable String tableId) {
        return tableId == null || StringUtils.equals("public_fields", tableId);
    }

    private String getTransferModelId(String tableId) {
        // Falls back to the table id itself, which is why unmodelled tables still get a table-id
        // prefix.
        return this.subjectSchemaBean.findTransferModelIdByTableId(tableId).orElse(tableId);
    }

    @Override
    public boolean containsRuntimeModelFields() {
        // True as soon as one model of the subject needs model id transfer; an empty model list
        // gives false.
        return this.subjectSchemaBean.getModels().stream()
                .anyMatch(SubjectModelSchemaBean::needsModelIdTransfer);
    }

    @Override
    @Deprecated
    public boolean containsDCFields() {
        // Kept as an alias that returns exactly what containsRuntimeModelFields returns.
        return containsRuntimeModelFields();
    }

    @Override
    public Optional<TableFieldInfo> getTableFieldInfoById(String fieldId) {
        // Both the id as given and its decoded form are tried, so callers may pass either the
        // encoded field id or the plain id.
        String decodeFieldId = ServiceFieldIdUtils.getDecodeFieldNameFromFineFieldId(fieldId);
        for (MeasureFullConfigBean measure : getCurrentReportPool().getDataPool().getMeasures()) {
            if (measure.getMeasureValue().getValue() instanceof AbstractMeasureBean) {
                AbstractMeasureBean value = (AbstractMeasureBean) measure.getMeasureValue().getValue();
                // Table-scoped measures found by id do not get the targetId extra info that the
                // by-name lookup adds.
                if (Objects.equals(value.getId(), fieldId) || Objects.equals(value.getId(), decodeFieldId)) {
                    TableFieldInfo tableFieldInfo = new TableFieldInfo();
                    tableFieldInfo.setName(value.getTransferName() == null ? value.getName() : value.getTransferName());
                    tableFieldInfo.setTransferName(value.getTransferName() == null ? value.getName() : value.getTransferName());
                    tableFieldInfo.setType(value.getType());
                    tableFieldInfo.setId(value.getId());
                    return Optional.of(tableFieldInfo);
                }
            } else if (measure.getMeasureValue().getValue().getClass().getSimpleName().contains("BIBusinessModelMeasureBean")) {
                BIBusinessModelMeasureBean value = (BIBusinessModelMeasureBean) measure.getMeasureValue().getValue();
                if (Objects.equals(value.getId(), fieldId) || Objects.equals(value.getId(), decodeFieldId)) {
                    TableFieldInfo tableFieldInfo = new TableFieldInfo();
                    tableFieldInfo.setName(value.getName());
                    tableFieldInfo.setTransferName(value.getName());
                    tableFieldInfo.setType(value.getType());
                    tableFieldInfo.setId(value.getId());
                    return Optional.of(tableFieldInfo);
                }
            }
        }

        // Tables are scanned in order, and within each table the raw id is tried before the
        // decoded id; a decoded match in an earlier table therefore wins over a raw match in a
        // later one.
        for (TableSchemaBean tableSchemaBean : this.tableSchemaBeans) {
            Optional<TableFieldDataBean> fieldById = tableSchemaBean.findFieldById(fieldId);
            Optional<TableFieldDataBean> fieldByDecodeId = tableSchemaBean.findFieldById(decodeFieldId);
            if (fieldById.isPresent()) {
                return Optional.of(fieldById.get().getFieldData().getField());
            }
            if (fieldByDecodeId.isPresent()) {
                return Optional.of(fieldByDecodeId.get().getFieldData().getField());
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<TableFieldInfo> getTableFieldInfoOfCountMetric(String tableName, String fieldName, String countDimension) {
        // Any field other than the record-count name is looked up by name and cloned; the count
        // dimension, if it resolves, is recorded as counterDep.
        if (!StringUtils.equals(fieldName, "记录数")) {
            // 非记录数：按名称查找字段，并以计数维度字段作为计数依赖
            Optional<TableFieldInfo> tableFieldInfoOptional = this.getTableFieldInfoByName(tableName, fieldName);
            if (tableFieldInfoOptional.isPresent()) {
                TableFieldInfo tableFieldInfo = tableFieldInfoOptional.get().clone();
                this.getTableFieldInfoByName(tableName, countDimension).ifPresent(f -> {
                    // A fresh map replaces whatever extra info the clone carried, so a targetId
                    // set by the name lookup is dropped when counterDep is added.
                    Map<String, Object> extraInfo = new HashMap<>();
                    extraInfo.put("counterDep", f.getId());
                    tableFieldInfo.setExtraInfo(extraInfo);
                });
                return Optional.of(tableFieldInfo);
            }
            return Optional.empty();
        }

        // For the record-count name, the first table with a matching name that yields a count
        // field id wins; a table that yields none is skipped and the next same-named table is
        // tried.
        for (TableSchemaBean tableSchemaBean : this.tableSchemaBeans) {
            if (StringUtils.equals(tableSchemaBean.getTableName(), tableName)) {
                // The count dimension is looked up by transfer name only, and only when it is
                // non-empty.
                Optional<TableFieldDataBean> countDimensionField = StringUtils.isEmpty(countDimension) ? Optional.empty() : tableSchemaBean.findFieldByTransferName(countDimension);
                boolean metricSetCountDimension = countDimensionField.filter(MetricSetSchemaMetadata::isMetricSetField).isPresent();
                String fieldId;
                String counterDep = null;
                // No dimension gives the table's count field id; a metric-set dimension gives the
                // count field id plus its runtime-model id as counterDep; any other dimension
                // becomes the counted field itself.
                if (StringUtils.isEmpty(countDimension)) {
                    fieldId = createCountFieldId(tableSchemaBean).orElse(null);
                } else if (metricSetCountDimension) {
                    fieldId = createCountFieldId(tableSchemaBean).orElse(null);
                    counterDep = countDimensionField.map(f -> f.getFieldData().getField().getId())
                            .map(id -> toRuntimeModelFieldId(tableSchemaBean.getTableId(), id))
                            .orElse(null);
                } else {
                    // A dimension that is not found leaves fieldId null, so this table produces no
                    // result.
                    fieldId = countDimensionField.map(f -> f.getFieldData().getField().getId()).orElse(null);
                }
                if (fieldId != null) {
                    TableFieldInfo countFieldInfo = new TableFieldInfo();
                    countFieldInfo.setName("记录数");
                    countFieldInfo.setTransferName("记录数");
                    countFieldInfo.setType(64);
                    countFieldInfo.setId(fieldId);
                    // counterDep is set only in the metric-set case, and only when the dimension
                    // field was found.
                    if (counterDep != null) {
                        Map<String, Object> extraInfo = new HashMap<>();
                        extraInfo.put("counterDep", counterDep);
                        countFieldInfo.setExtraInfo(extraInfo);
                    }
                    return Optional.of(countFieldInfo);
                }
            }
        }
        return Optional.empty();
    }

    private Optional<String> createCountFieldId(TableSchemaBean table) {
        // A table that has both a source table and a transfer model gets a runtime count field id
        // built from those two ids.
        Optional<String> sourceTableId = MetricSetSchemaMetadata.findSourceTableId(this.subjectSchemaBean, table);
        Optional<String> transferModelId = this.subjectSchemaBean.findTransferModelIdByTableId(table.getTableId());
        if (sourceTableId.isPresent() && transferModelId.isPresent()) {
            return Optional.of(MetricSetSchemaMetadata.createRuntimeCountFieldId(transferModelId.get(), sourceTableId.get()));
        }
        // A metric-set table without both ids gets no count field, which makes the caller skip the
        // table.
        if (MetricSetSchemaMetadata.isMetricSetTable(this.subjectSchemaBean, table)) {
            return Optional.empty();
        }
        // Every other table gets a count field id built from its own table id and the
        // count-field-id suffix.
        return Optional.of(ServiceFieldIdUtils.createFineFieldId(table.getTableId(), "count-field-id"));
    }

    private String toRuntimeModelFieldId(String tableId, String fieldId) {
        // Without a transfer model for the table, the field id is returned unchanged.
        return this.subjectSchemaBean.findTransferModelIdByTableId(tableId)
                .map(transferModelId -> MetricSetSchemaMetadata.createRuntimeFieldId(transferModelId, fieldId))
                .orElse(fieldId);
    }

    @Override
    public Optional<String> getTableIdByFieldId(String fieldId) {
        // Only exact raw ids are compared here, with no decoding, and the first table in flattened
        // order that holds the field wins.
        return this.tableSchemaBeans.stream()
                .filter(t -> t.getFields().stream().anyMatch(f -> Objects.equals(f.getFieldData().getField().getId(), fieldId)))
                .findFirst().map(TableSchemaBean::getTableId);
    }

    /**
     * 查找字段所在表的引擎类型
     *
     * @param fieldId 字段id
     * @return 字段所在表的引擎类型，找不到字段时为空
     */
    @Override
    public Optional<String> getEngineTypeByFieldId(String fieldId) {
        // Uses the same first-match rule as getTableIdByFieldId, so both report the same table for
        // a given id.
        return this.tableSchemaBeans.stream()
                .filter(t -> t.getFields().stream().anyMatch(f -> Objects.equals(f.getFieldData().getField().getId(), fieldId)))
                .findFirst().map(TableSchemaBean::getEngineType);
    }

    @Override
    public SubjectSchemaBean getSubjectSchemaBean() {
        return this.subjectSchemaBean;
    }

    @Override
    public boolean isMeasureField(String fieldName) {
        // Matches on the measure index name, not on the measure value's name or transfer name.
        DataPoolBean dataPool = this.reportPool.getDataPool();

        return dataPool.getMeasures().stream()
                .anyMatch(measure -> StringUtils.equals(measure.getMeasureIndex().getName(), fieldName));

    }

    @Override
    public Optional<MeasureIndexBean> getMeasureIndex(String fieldName) {
        DataPoolBean dataPool = this.reportPool.getDataPool();
        return dataPool.getMeasures().stream()
                .map(MeasureFullConfigBean::getMeasureIndex)
                .filter(measureIndex -> StringUtils.equals(measureIndex.getName(), fieldName)).findAny();
    }

    @Override
    public Optional<MeasureValueBean> getMeasureValue(String newMeasureBeanId) {
        DataPoolBean dataPool = this.reportPool.getDataPool();
        // findAny on a sequential stream; if several measures share an id, which one is returned
        // is not fixed by the stream contract.
        return dataPool.getMeasures().stream()
                .filter(measure -> StringUtils.equals(measure.getMeasureValue().getValue().getId(), newMeasureBeanId))
                .map(MeasureFullConfigBean::getMeasureValue).findAny();
    }

    @Override
    public boolean isMeasureFieldById(String fieldId) {
        // Compares the id of the measure value, the same id the by-id measure getters below use.
        return this.reportPool.getDataPool().getMeasures().stream()
                .anyMatch(measure -> StringUtils.equals(measure.getMeasureValue().getValue().getId(), fieldId));
    }

    @Override
    public Optional<MeasureIndexBean> getMeasureIndexById(String targetId) {
        return this.reportPool.getDataPool().getMeasures().stream()
                .filter(measure -> StringUtils.equals(measure.getMeasureValue().getValue().getId(), targetId))
                .map(MeasureFullConfigBean::getMeasureIndex).findAny();
    }

    @Override
    public Optional<MeasureValueBean> getMeasureValueById(String targetId) {
        return this.reportPool.getDataPool().getMeasures().stream()
                .map(MeasureFullConfigBean::getMeasureValue)
                .filter(measureValue -> StringUtils.equals(measureValue.getValue().getId(), targetId)).findAny();
    }

    @Override
    public List<AnalysisBehaviour> getAttachedAnalysisBehaviours(Item item) {
        // Returns an empty list for an Item with nothing attached, so callers need no null check.
        return ListUtils.emptyIfNull(this.attachedAnalysisBehaviours.get(item));
    }

    @Override
    public void addAttachedAnalysisBehaviour(Item item, AnalysisBehaviour analysisBehaviour) {
        // Creates the Item's list on first use and appends, so duplicates are kept.
        this.attachedAnalysisBehaviours.computeIfAbsent(item, k -> new ArrayList<>()).add(analysisBehaviour);
    }

    @Override
    public List<GlobalBehaviour> getAllGlobalBehaviours() {
        return this.allGlobalBehaviours;
    }

    @Override
    public Optional<CurrentItemContext> getCurrentItemContext() {
        // Wraps the nullable field so callers can tell when no item is being processed.
        return Optional.ofNullable(currentItemContext);
    }

    @Override
    public ChartType getChartType() {
        return this.chartType;
    }

    public void clearCurrentItemContext() {
        // After this call getCurrentItemContext returns an empty Optional until a new context is
        // set.
        this.currentItemContext = null;
    }

    public void setCurrentItemContext(CurrentItemContext currentItemContext) {
        this.currentItemContext = currentItemContext;
    }

    @Override
    public void putAddCalculatedColumnOriginInfo(String id, AddCalculatedColumnOriginInfoBean originInfoBean) {
        // Overwrites any origin info already stored under the same id.
        formulaOriginalInfos.put(id, originInfoBean);
    }

    @Override
    public @Nullable AddCalculatedColumnOriginInfoBean getAddCalculatedColumnOriginInfoBean(String id) {
        // Returns null when nothing was stored for the id.
        return formulaOriginalInfos.get(id);
    }

    @Override
    public Locale getContextLanguage() {
        return contextLanguage;
    }

    /**
     * Holder for the global behaviour, item id and field info of the item currently being
     * processed; its fields are final and set only in the constructor.
     */
    public static class FineCurrentItemContext implements CurrentItemContext {
        private final GlobalBehaviour currentGlobalBehaviour;
        private final String currentItemId;
        private final TableFieldInfo currentTableFieldInfo;

        public FineCurrentItemContext(GlobalBehaviour currentGlobalBehaviour, String currentItemId, TableFieldInfo currentTableFieldInfo) {
            this.currentGlobalBehaviour = currentGlobalBehaviour;
            this.currentItemId = currentItemId;
            this.currentTableFieldInfo = currentTableFieldInfo;
        }

        @Override
        public GlobalBehaviour getCurrentGlobalBehaviour() {
            return this.currentGlobalBehaviour;
        }

        @Override
        public String getCurrentItemId() {
            return this.currentItemId;
        }

        @Override
        public TableFieldInfo getCurrentItemTableFieldInfo() {
            return this.currentTableFieldInfo;
        }
    }

}
