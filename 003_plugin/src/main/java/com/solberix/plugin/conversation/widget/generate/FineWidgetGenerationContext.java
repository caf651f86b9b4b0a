/*
 * Holds the state that one widget-generation pass reads and writes: subject id, edit session,
 * target widget, intention, report pool, subject schema and per-item side data. The by-name and
 * by-id field lookups check the measures of the current report pool's data pool first, then the
 * analysis tables flattened from the schema's models at construction, and return a TableFieldInfo
 * or empty. refreshCurrentReportPool swaps in a newly fetched pool, so measure lookups made after
 * it see the new measures, while the table list stays as it was built. Callers set and clear the
 * current item context around work on one item, and attach analysis behaviours and
 * calculated-column origin info in maps that live as long as the context.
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
import com.solberix.plugin.ai.base.model.bi.widget.Item;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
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
     * Flattened once in the constructor from every model's tables, in model order;
     * refreshCurrentReportPool does not rebuild it, and every table-side scan walks it in this
     * order, so the first match wins.
     */
    private final List<TableSchemaBean> tableSchemaBeans;
    private final SubjectSchemaBean subjectSchemaBean;
    private final UserAuthority userAuthority;
    /**
     * Keyed by Item through its equals and hashCode; each list keeps behaviours in the order they
     * were added.
     */
    private final Map<Item, List<AnalysisBehaviour>> attachedAnalysisBehaviours = new HashMap<>();
    private final List<GlobalBehaviour> allGlobalBehaviours;
    /**
     * Fetched from ConversationContext when the object is built, so that context must be ready
     * before construction; only refreshCurrentReportPool uses it.
     */
    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    /**
     * Not final: refreshCurrentReportPool replaces it, and every measure lookup reads whichever
     * pool is current.
     */
    private FineReportPool reportPool;
    /**
     * Null until setCurrentItemContext is called, and null again after clearCurrentItemContext;
     * getCurrentItemContext wraps it in an Optional.
     */
    private CurrentItemContext currentItemContext;
    /**
     * Calculated-column origin info keyed by id; putting the same id again replaces the earlier
     * entry.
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
        // Tables from all models go into one list, so same-named tables from two models both stay,
        // and name lookups take the earlier one.
        this.tableSchemaBeans = subjectSchemaBean.getModels().stream()
                .flatMap(m -> m.getTables().stream())
                .collect(Collectors.toList());
        this.userAuthority = userAuthority;
        this.allGlobalBehaviours = allGlobalBehaviours;
        this.chartType = chartType;
        this.contextLanguage = contextLanguage;
    }

    @Override
    public String getSubjectId() {
        return subjectId;
    }

    @Override
    public String getEditSessionId() {
        return editSessionId;
    }

    /**
     * Precondition: the widget passed to the constructor must be a TableWidgetBean, or this cast
     * throws ClassCastException on every call.
     */
    @Override
    public TableWidgetBean getWidget() {
        return ((TableWidgetBean) currentWidget);
    }

    @Override
    public Intention getCurrentIntention() {
        return currentIntention;
    }


    @Override
    public FineReportPool getCurrentReportPool() {
        return reportPool;
    }

    /**
     * Fetches a new pool for the schema's table ids, its DC transfer model ids and the widget's
     * wid, then replaces the stored pool; a pool a caller already holds is not updated.
     */
    @Override
    public void refreshCurrentReportPool() {
        List<String> tableIds = subjectSchemaBean.findAllTableIds();
        List<String> modelIds = subjectSchemaBean.findAllDCTransferModelIds();
        reportPool = conversationSubjectService.getReportPool(subjectId, userAuthority, tableIds, modelIds, currentWidget.getWid());
    }

    @Override
    public List<TableSchemaBean> getTableSchemaBeans() {
        return tableSchemaBeans;
    }

    /**
     * 先在数据池的指标中查找字段，找不到再到分析表中查找。
     */
    @Override
    public Optional<TableFieldInfo> getTableFieldInfoByName(@Nullable String tableName, String fieldName) {
        // The table id is resolved from the name for each measure. A name the schema does not know
        // gives null, which measureBeanEquals treats as no table, so an unknown tableName X with
        // fieldName Sales matches any measure named Sales.
        List<MeasureFullConfigBean> measures = getCurrentReportPool().getDataPool().getMeasures();

        for (MeasureFullConfigBean measureFullConfigBean : measures) {
            MeasureValueBean measureValue = measureFullConfigBean.getMeasureValue();
            if (measureValue.getValue() instanceof AbstractMeasureBean) {
                AbstractMeasureBean value = (AbstractMeasureBean) measureValue.getValue();
                String tableId = tableName == null ? null : getTableIdByName(tableName);
                boolean equals = measureBeanEquals(tableId, fieldName, measureValue);
                if (equals) {
                    TableFieldInfo tableFieldInfo = new TableFieldInfo();
                    // Name and transfer name both take the transfer name when there is one, else
                    // the plain name; a measure with transfer name GMV and name amount yields GMV
                    // for both.
                    tableFieldInfo.setName(value.getTransferName() == null ? value.getName() : value.getTransferName());
                    tableFieldInfo.setTransferName(value.getTransferName() == null ? value.getName() : value.getTransferName());
                    tableFieldInfo.setType(value.getType());
                    tableFieldInfo.setId(value.getId());
                    // Puts the measure's target ids under targetId and keeps any extra-info map
                    // that the new object already has.
                    Map<String, Object> extraInfo = tableFieldInfo.getExtraInfo() == null ? new HashMap<>() : tableFieldInfo.getExtraInfo();
                    extraInfo.put("targetId", value.getTargetIds());
                    tableFieldInfo.setExtraInfo(extraInfo);
                    return Optional.of(tableFieldInfo);
                }
            } else if (measureValue.getValue().getClass().getSimpleName().contains("BIBusinessModelMeasureBean")) {
                BIBusinessModelMeasureBean value = (BIBusinessModelMeasureBean) measureValue.getValue();
                if (Objects.equals(value.getName(), fieldName)) {
                    TableFieldInfo tableFieldInfo = new TableFieldInfo();
                    tableFieldInfo.setName(value.getName());
                    tableFieldInfo.setTransferName(value.getName());
                    tableFieldInfo.setType(value.getType());
                    tableFieldInfo.setId(value.getId());
                    return Optional.of(tableFieldInfo);
                }
            }
        }

        // With a table name, only tables of exactly that name are searched, by transfer name
        // before plain name, and the result is a clone, so setting its id leaves the schema's
        // field untouched.
        if (tableName != null) {
            for (TableSchemaBean tableSchemaBean : tableSchemaBeans) {
                if (StringUtils.equals(tableSchemaBean.getTableName(), tableName)) {
                    Optional<TableFieldDataBean> fieldByName = tableSchemaBean.findFieldByTransferName(fieldName);
                    if (fieldByName.isPresent()) {
                        TableFieldInfo field = fieldByName.get().getFieldData().getField().clone();
                        // DC fields get their table's transfer model id as a prefix: table id t1
                        // whose model has transfer id m9 and field id f3 give m9_f3, and with no
                        // matching model the table id is kept, giving t1_f3.
                        if (SchemaUtil.isDCField(field.getType())) {
                            field.setId(getDCTransferTableId(tableSchemaBean.getTableId()) + "_" + field.getId());
                        }
                        return Optional.of(field);
                    }
                    Optional<TableFieldDataBean> tableSchemaBeanFieldByName = tableSchemaBean.findFieldByName(fieldName);
                    if (tableSchemaBeanFieldByName.isPresent()) {
                        TableFieldInfo field = tableSchemaBeanFieldByName.get().getFieldData().getField().clone();
                        if (SchemaUtil.isDCField(field.getType())) {
                            field.setId(getDCTransferTableId(tableSchemaBean.getTableId()) + "_" + field.getId());
                        }
                        return Optional.of(field);
                    }
                }
            }
        } else {
            // Without a table name every table is scanned by transfer name only; the first hit
            // wins, and the stored field is returned as it is, with no clone and no id prefix.
            for (TableSchemaBean tableSchemaBean : tableSchemaBeans) {
                Optional<TableFieldDataBean> fieldByName = tableSchemaBean.findFieldByTransferName(fieldName);
                if (fieldByName.isPresent()) {
                    return Optional.of(fieldByName.get().getFieldData().getField());
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Null when the schema has no table of that name; callers then search with no table filter.
     */
    @Nullable
    private String getTableIdByName(@NotNull String tableName) {
        return subjectSchemaBean.findTableByTableName(tableName).map(TableSchemaBean::getTableId).orElse(null);
    }

    /**
     * Only called for values already known to be AbstractMeasureBean, which the cast below relies
     * on.
     */
    private boolean measureBeanEquals(@Nullable String tableId, String fieldName, MeasureValueBean measureValue) {
        // 指定了具体表时，指标需属于该表（DC主题除外）
        if (!isEmptyTableIdOrPublicFields(tableId)) {
            if (!measureValue.getTableNames().contains(tableId) && !ConversationSubjectUtil.isDCSubjectId(subjectId)){
                return false;
            }
        }

        // Only a non-empty transfer name is compared, and the plain name is used just when the
        // transfer name is null or empty; a measure with transfer name GMV therefore does not
        // match fieldName amount, even if amount is its plain name.
        AbstractMeasureBean measureValueValue = (AbstractMeasureBean) measureValue.getValue();
        return StringUtils.isNotEmpty(measureValueValue.getTransferName()) ?
                Objects.equals(measureValueValue.getTransferName(), fieldName) : Objects.equals(measureValueValue.getName(), fieldName);
    }

    /**
     * A null id and the public_fields id both mean that no table restriction applies.
     */
    private static boolean isEmptyTableIdOrPublicFields(@Nullable String tableId) {
        return tableId == null || StringUtils.equals("public_fields", tableId);
    }

    /**
     * Returns the transfer model id of the first model whose model id equals the given table id,
     * or the table id itself when none matches.
     */
    private String getDCTransferTableId(String tableId) {
        return subjectSchemaBean.getModels().stream()
                .filter(m -> StringUtils.equals(tableId, m.getModelId()))
                .findFirst()
                .map(SubjectModelSchemaBean::getTransferModelId)
                .orElse(tableId);
    }

    /**
     * True for a DC subject id or when any model belongs to DC; it decides whether the id and
     * count lookups handle prefixed ids.
     */
    @Override
    public boolean containsDCFields() {
        return ConversationSubjectUtil.isDCSubjectId(subjectId) || subjectSchemaBean.getModels().stream().anyMatch(SubjectModelSchemaBean::isBelongsToDC);
    }

    @Override
    public Optional<TableFieldInfo> getTableFieldInfoById(String fieldId) {
        // DC字段id带有表id前缀，先去掉前缀
        if (containsDCFields() && fieldId.contains("P@@@")) {
            // Drops everything up to and including the first underscore, so <prefix>_<id> becomes
            // <id>; this only restores the bare id when the prefix holds no underscore of its own.
            fieldId = fieldId.substring(fieldId.indexOf("_") + 1);
        }
        // The stripped id is matched against measure value ids first, then against table field
        // ids, where the first table hit is returned uncloned.
        List<MeasureFullConfigBean> measures = getCurrentReportPool().getDataPool().getMeasures();
        for (MeasureFullConfigBean measureFullConfigBean : measures) {
            if (measureFullConfigBean.getMeasureValue().getValue() instanceof AbstractMeasureBean) {
                AbstractMeasureBean value = (AbstractMeasureBean) measureFullConfigBean.getMeasureValue().getValue();
                if (Objects.equals(value.getId(), fieldId)) {
                    TableFieldInfo tableFieldInfo = new TableFieldInfo();
                    // As in the by-name lookup, the transfer name is preferred, and the plain name
                    // is the fallback.
                    tableFieldInfo.setName(value.getTransferName() == null ? value.getName() : value.getTransferName());
                    tableFieldInfo.setTransferName(value.getTransferName() == null ? value.getName() : value.getTransferName());
                    tableFieldInfo.setType(value.getType());
                    tableFieldInfo.setId(value.getId());
                    return Optional.of(tableFieldInfo);
                }
            } else if (measureFullConfigBean.getMeasureValue().getValue().getClass().getSimpleName().contains("BIBusinessModelMeasureBean")) {
                BIBusinessModelMeasureBean value = (BIBusinessModelMeasureBean) measureFullConfigBean.getMeasureValue().getValue();
                if (Objects.equals(value.getId(), fieldId)) {
                    TableFieldInfo tableFieldInfo = new TableFieldInfo();
                    tableFieldInfo.setName(value.getName());
                    tableFieldInfo.setTransferName(value.getName());
                    tableFieldInfo.setType(value.getType());
                    tableFieldInfo.setId(value.getId());
                    return Optional.of(tableFieldInfo);
                }
            }
        }
        for (TableSchemaBean tableSchemaBean : tableSchemaBeans) {
            Optional<TableFieldDataBean> fieldById = tableSchemaBean.findFieldById(fieldId);
            if (fieldById.isPresent()) {
                return Optional.of(fieldById.get().getFieldData().getField());
            }
        }
        return Optional.empty();
    }

    /**
     * Any field name other than the fixed count name goes through getTableFieldInfoByName; only
     * the count name builds a synthetic count field.
     */
    @Override
    public Optional<TableFieldInfo> getTableFieldInfoOfCountMetric(String tableName, String fieldName, String countDimension) {
        if (!StringUtils.equals(fieldName, "记录数")) {
            Optional<TableFieldInfo> tableFieldInfoOptional = getTableFieldInfoByName(tableName, fieldName);
            if (tableFieldInfoOptional.isPresent()) {
                TableFieldInfo tableFieldInfo = tableFieldInfoOptional.get();
                // When the count dimension also resolves, its id is stored as counterDep in a new
                // extra-info map, which replaces any existing one, including the targetId entry
                // set for measures.
                getTableFieldInfoByName(tableName, countDimension).ifPresent(f -> {
                    Map<String, Object> extraInfo = new HashMap<>();
                    extraInfo.put("counterDep", f.getId());
                    tableFieldInfo.setExtraInfo(extraInfo);
                });
                return Optional.of(tableFieldInfo);
            }
            return Optional.empty();
        }
        for (TableSchemaBean tableSchemaBean : tableSchemaBeans) {
            if (StringUtils.equals(tableSchemaBean.getTableName(), tableName)) {
                // With no count dimension the id is the table id plus _count-field-id, e.g.
                // t1_count-field-id; otherwise it is the dimension field's id found by transfer
                // name, and a dimension missing from this table gives null, so the next same-named
                // table is tried.
                String fieldId = StringUtils.isEmpty(countDimension) ? tableSchemaBean.getTableId() + "_" + "count-field-id" :
                        tableSchemaBean.findFieldByTransferName(countDimension).map(f -> f.getFieldData().getField().getId()).orElse(null);
                if (fieldId != null) {
                    // For DC schemas a marked id is prefixed with this table's id and an
                    // underscore.
                    if (containsDCFields() && fieldId.contains("P@@@")) {
                        fieldId = tableSchemaBean.getTableId() + "_" + fieldId;
                    }
                    TableFieldInfo countFieldInfo = new TableFieldInfo();
                    countFieldInfo.setName("记录数");
                    countFieldInfo.setTransferName("记录数");
                    countFieldInfo.setType(64);
                    countFieldInfo.setId(fieldId);
                    return Optional.of(countFieldInfo);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Scans tables in schema order and returns the first one that owns the exact id; the id is
     * compared as given, with no prefix removed.
     */
    @Override
    public Optional<String> getTableIdByFieldId(String fieldId) {
        return tableSchemaBeans.stream()
                .filter(t -> t.getFields().stream().anyMatch(f -> Objects.equals(f.getFieldData().getField().getId(), fieldId)))
                .findFirst()
                .map(TableSchemaBean::getTableId);
    }

    /**
     * Same scan as getTableIdByFieldId, but returns that table's engine type.
     */
    @Override
    public Optional<String> getEngineTypeByFieldId(String fieldId) {
        return tableSchemaBeans.stream()
                .filter(t -> t.getFields().stream().anyMatch(f -> Objects.equals(f.getFieldData().getField().getId(), fieldId)))
                .findFirst()
                .map(TableSchemaBean::getEngineType);
    }

    @Override
    public SubjectSchemaBean getSubjectSchemaBean() {
        return subjectSchemaBean;
    }

    /**
     * Matches on the measure index name, not on the measure value's name or transfer name that
     * getTableFieldInfoByName uses.
     */
    @Override
    public boolean isMeasureField(String fieldName) {
        DataPoolBean dataPool = reportPool.getDataPool();
        return dataPool.getMeasures().stream()
                .anyMatch(measure -> StringUtils.equals(measure.getMeasureIndex().getName(), fieldName));
    }

    /**
     * findAny leaves it unspecified which measure comes back when several share the name.
     */
    @Override
    public Optional<MeasureIndexBean> getMeasureIndex(String fieldName) {
        DataPoolBean dataPool = reportPool.getDataPool();
        return dataPool.getMeasures().stream()
                .map(MeasureFullConfigBean::getMeasureIndex)
                .filter(measureIndex -> StringUtils.equals(measureIndex.getName(), fieldName))
                .findAny();
    }

    /**
     * Matches by measure value id, the same lookup as getMeasureValueById.
     */
    @Override
    public Optional<MeasureValueBean> getMeasureValue(String newMeasureBeanId) {
        DataPoolBean dataPool = reportPool.getDataPool();
        return dataPool.getMeasures().stream()
                .filter(measure -> StringUtils.equals(measure.getMeasureValue().getValue().getId(), newMeasureBeanId))
                .map(MeasureFullConfigBean::getMeasureValue)
                .findAny();
    }

    @Override
    public boolean isMeasureFieldById(String fieldId) {
        return reportPool.getDataPool().getMeasures().stream()
                .anyMatch(measure -> StringUtils.equals(measure.getMeasureValue().getValue().getId(), fieldId));
    }

    @Override
    public Optional<MeasureIndexBean> getMeasureIndexById(String targetId) {
        return reportPool.getDataPool().getMeasures().stream()
                .filter(measure -> StringUtils.equals(measure.getMeasureValue().getValue().getId(), targetId))
                .map(MeasureFullConfigBean::getMeasureIndex)
                .findAny();
    }

    @Override
    public Optional<MeasureValueBean> getMeasureValueById(String targetId) {
        return reportPool.getDataPool().getMeasures().stream()
                .map(MeasureFullConfigBean::getMeasureValue)
                .filter(measureValue -> StringUtils.equals(measureValue.getValue().getId(), targetId))
                .findAny();
    }

    /**
     * Returns an empty list, not null, for an item with nothing attached.
     */
    @Override
    public List<AnalysisBehaviour> getAttachedAnalysisBehaviours(Item item) {
        return ListUtils.emptyIfNull(attachedAnalysisBehaviours.get(item));
    }

    @Override
    public void addAttachedAnalysisBehaviour(Item item, AnalysisBehaviour analysisBehaviour) {
        // computeIfAbsent creates the list on the first add for an item; later adds append to it.
        attachedAnalysisBehaviours.computeIfAbsent(item, k -> new ArrayList<>()).add(analysisBehaviour);
    }

    @Override
    public List<GlobalBehaviour> getAllGlobalBehaviours() {
        return allGlobalBehaviours;
    }

    @Override
    public Optional<CurrentItemContext> getCurrentItemContext() {
        return Optional.ofNullable(currentItemContext);
    }

    @Override
    public ChartType getChartType() {
        return chartType;
    }

    /**
     * After this, getCurrentItemContext returns empty until setCurrentItemContext runs again.
     */
    public void clearCurrentItemContext() {
        this.currentItemContext = null;
    }

    public void setCurrentItemContext(CurrentItemContext currentItemContext) {
        this.currentItemContext = currentItemContext;
    }

    @Override
    public void putAddCalculatedColumnOriginInfo(String id, AddCalculatedColumnOriginInfoBean originInfoBean) {
        formulaOriginalInfos.put(id, originInfoBean);
    }

    @Override
    @Nullable
    public AddCalculatedColumnOriginInfoBean getAddCalculatedColumnOriginInfoBean(String id) {
        return this.formulaOriginalInfos.get(id);
    }

    @Override
    public Locale getContextLanguage() {
        return contextLanguage;
    }

    /**
     * Holds the global behaviour, item id and resolved field info of the item being generated; it
     * is installed through setCurrentItemContext.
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
