/*
 * Holds the shared state for generating one table widget from a conversation subject: the subject
 * schema, the report pool, the intention, chart type, language, and analysis behaviours attached
 * to each item. Field lookups by name or id search the report pool's measures first and fall back
 * to the subject's table schemas. Those table schemas are flattened once, at construction, from
 * every model. refreshCurrentReportPool replaces the pool, so measure lookups see only what the
 * constructor or the latest refresh supplied. The instance is mutable: behaviours,
 * calculated-column origin info and a single current-item slot are added or replaced as generation
 * proceeds.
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
import org.jetbrains.annotations.Nullable;

/**
 * 组件生成逻辑依赖的上下文
 */
public class FineWidgetGenerationContext implements WidgetGenerationContext {
    private final String subjectId;
    private final String editSessionId;
    private final WidgetBean currentWidget;
    private final Intention currentIntention;
    /**
     * Not final because refreshCurrentReportPool swaps in a freshly fetched pool; every measure
     * lookup below reads this field, so a refresh changes their answers.
     */
    private FineReportPool reportPool;
    /**
     * 主题中所有模型包含的表结构
     */
    private final List<TableSchemaBean> tableSchemaBeans;
    /**
     * 条目附加的分析行为
     */
    private final Map<Item, List<AnalysisBehaviour>> attachedAnalysisBehaviours = new HashMap<>();
    /**
     * Kept as passed in and returned as is by getAllGlobalBehaviours.
     */
    private final List<GlobalBehaviour> allGlobalBehaviours;
    /**
     * Resolved from ConversationContext once, when the instance is created, and used only by
     * refreshCurrentReportPool.
     */
    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    private final UserAuthority userAuthority;
    /**
     * 当前正在处理的条目上下文，同一时刻只有一个生效
     */
    private CurrentItemContext currentItemContext;
    /**
     * Calculated-column origin info keyed by column id; putting the same id twice keeps only the
     * latest bean.
     */
    private final Map<String, AddCalculatedColumnOriginInfoBean> formulaOriginalInfos = new HashMap<>();
    private final ChartType chartType;

    private final SubjectSchemaBean subjectSchemaBean;
    private final Locale contextLanguage;

    public FineWidgetGenerationContext(String subjectId, String editSessionId, WidgetBean currentWidget, Intention currentIntention, FineReportPool reportPool, SubjectSchemaBean subjectSchemaBean, UserAuthority userAuthority, List<GlobalBehaviour> allGlobalBehaviours, ChartType chartType, Locale contextLanguage) {
        this.subjectId = subjectId;
        this.editSessionId = editSessionId;
        this.currentWidget = currentWidget;
        this.currentIntention = currentIntention;
        this.reportPool = reportPool;
        this.subjectSchemaBean = subjectSchemaBean;
        // Flattens the tables of every model into one list, in model order, so lookups that scan
        // it return the first match in that order. The list is not rebuilt later, even on a
        // refresh.
        tableSchemaBeans = subjectSchemaBean.getModels().stream().flatMap(m -> m.getTables().stream()).collect(Collectors.toList());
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

    @Override
    public TableWidgetBean getWidget() {
        // The widget given to the constructor must be a TableWidgetBean, or this cast throws
        // ClassCastException.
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

    /**
     * 重新获取主题下所有表和模型的报告池
     */
    @Override
    public void refreshCurrentReportPool() {
        // Asks for a pool over every table and model of the subject, scoped to this widget's wid,
        // and replaces the old pool with it.
        List<String> tableIds = subjectSchemaBean.findAllTableIds();
        List<String> modelIds = subjectSchemaBean.findAllModelIds();
        this.reportPool = conversationSubjectService.getReportPool(subjectId, userAuthority, tableIds, modelIds, currentWidget.getWid());
    }

    /**
     * 获取主题中所有的表结构信息
     */
    @Override
    public List<TableSchemaBean> getTableSchemaBeans() {
        return tableSchemaBeans;
    }

    /**
     * 根据字段名获取字段信息
     */
    @Override
    public Optional<TableFieldInfo> getTableFieldInfoByName(@Nullable String tableName, String fieldName) {
        // Report pool measures are checked before the table schemas, so a measure whose name
        // matches hides a schema field with the same name.
        for (MeasureFullConfigBean measure : getCurrentReportPool().getDataPool().getMeasures()) {
            if (measure.getMeasureValue().getValue() instanceof AbstractMeasureBean) {
                AbstractMeasureBean value = (AbstractMeasureBean) measure.getMeasureValue().getValue();
                boolean equals = isEquals(fieldName, value);
                if (equals) {
                    TableFieldInfo tableFieldInfo = new TableFieldInfo();
                    // Name falls back to the plain name only when the transfer name is null; the
                    // transfer name itself is copied as is, so it may be null here.
                    tableFieldInfo.setName(value.getTransferName() == null ? value.getName() : value.getTransferName());
                    tableFieldInfo.setTransferName(value.getTransferName());
                    tableFieldInfo.setType(value.getType());
                    tableFieldInfo.setId(value.getId());
                    return Optional.of(tableFieldInfo);
                }
            } else if (measure.getMeasureValue().getValue().getClass().getSimpleName().contains("BIBusinessModelMeasureBean")) {
                BIBusinessModelMeasureBean value = (BIBusinessModelMeasureBean) measure.getMeasureValue().getValue();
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
        // With a table name, only tables whose name equals it are searched, trying the transfer
        // name first and then the plain name; the returned field is a clone, so the id rewrite
        // below leaves the schema's field untouched.
        if (tableName != null) {
            for (TableSchemaBean tableSchemaBean : tableSchemaBeans) {
                if (StringUtils.equals(tableSchemaBean.getTableName(), tableName)) {
                    Optional<TableFieldDataBean> fieldByName = tableSchemaBean.findFieldByTransferName(fieldName);
                    if (fieldByName.isPresent()) {
                        TableFieldInfo field = fieldByName.get().getFieldData().getField().clone();
                        if (SchemaUtil.isDCField(field.getType())) {
                            // DC field ids are prefixed with the transfer model id of the model
                            // whose id equals this table id, for example model "m1" with transfer
                            // id "tm1" and field "f" give "tm1_f". getTableFieldInfoById strips
                            // such a prefix again.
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
            // Without a table name, every table is searched by transfer name only, and the
            // schema's own field instance is returned without cloning and without a DC prefix.
            for (TableSchemaBean tableSchemaBean : tableSchemaBeans) {
                Optional<TableFieldDataBean> fieldByName = tableSchemaBean.findFieldByTransferName(fieldName);
                if (fieldByName.isPresent()) {
                    return Optional.of(fieldByName.get().getFieldData().getField());
                }
            }
        }
        return Optional.empty();
    }

    private static boolean isEquals(String fieldName, AbstractMeasureBean value) {
        // A non-empty transfer name decides the match; an empty or null one makes the plain name
        // decide instead.
        return StringUtils.isNotEmpty(value.getTransferName()) ? Objects.equals(value.getTransferName(), fieldName) : Objects.equals(value.getName(), fieldName);
    }

    private String getDCTransferTableId(String tableId) {
        // Looks for a model whose model id equals the given table id; if none does, the table id
        // itself is used as the prefix.
        return subjectSchemaBean.getModels().stream().filter(m -> StringUtils.equals(tableId, m.getModelId()))
                .findFirst().map(SubjectModelSchemaBean::getTransferModelId).orElse(tableId);
    }

    @Override
    public boolean containsDCFields() {
        // True when the subject id itself is a DC subject or when at least one model belongs to
        // DC.
        return ConversationSubjectUtil.isDCSubjectId(subjectId) || subjectSchemaBean.getModels().stream().anyMatch(SubjectModelSchemaBean::isBelongsToDC);
    }

    /**
     * DC 字段的 id 带有表 id 前缀，查找前去掉第一个 "_" 及其之前的部分
     *
     * @param fieldId fieldId
     * @return table field
     */
    @Override
    public Optional<TableFieldInfo> getTableFieldInfoById(String fieldId) {
        // Example: with DC fields, "tm1_P@@@f" becomes "P@@@f", dropping everything up to and
        // including the first underscore. An id without an underscore is kept whole, because
        // indexOf returns -1 and substring(0) returns the full string.
        if (containsDCFields() && fieldId.contains("P@@@")) {
            fieldId = fieldId.substring(fieldId.indexOf("_") + 1);
        }
        for (MeasureFullConfigBean measure : getCurrentReportPool().getDataPool().getMeasures()) {
            if (measure.getMeasureValue().getValue() instanceof AbstractMeasureBean) {
                AbstractMeasureBean value = (AbstractMeasureBean) measure.getMeasureValue().getValue();
                if (Objects.equals(value.getId(), fieldId)) {
                    TableFieldInfo tableFieldInfo = new TableFieldInfo();
                    // As in the by-name lookup, the transfer name is preferred, and the plain name
                    // is the fallback.
                    tableFieldInfo.setName(value.getTransferName() == null ? value.getName() : value.getTransferName());
                    // Unlike the by-name lookup, the transfer name also falls back to the plain
                    // name, so it is null only when both names are null.
                    tableFieldInfo.setTransferName(value.getTransferName() == null ? value.getName() : value.getTransferName());
                    tableFieldInfo.setType(value.getType());
                    tableFieldInfo.setId(value.getId());
                    return Optional.of(tableFieldInfo);
                }
            } else if (measure.getMeasureValue().getValue().getClass().getSimpleName().contains("BIBusinessModelMeasureBean")) {
                BIBusinessModelMeasureBean value = (BIBusinessModelMeasureBean) measure.getMeasureValue().getValue();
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
        // The schema fallback compares the id after any prefix was stripped, and returns the
        // schema's own field instance.
        for (TableSchemaBean tableSchemaBean : tableSchemaBeans) {
            Optional<TableFieldDataBean> fieldById = tableSchemaBean.findFieldById(fieldId);
            if (fieldById.isPresent()) {
                return Optional.of(fieldById.get().getFieldData().getField());
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<TableFieldInfo> getTableFieldInfoOfCountMetric(String tableName, String fieldName, String countDimension) {
        // Any name other than the record-count name is treated as an ordinary field. It is looked
        // up by name and cloned, and if countDimension resolves in the same table, that field's id
        // is stored under counterDep. This replaces any extra info the clone carried.
        if (!StringUtils.equals(fieldName, "记录数")) {
            Optional<TableFieldInfo> tableFieldInfoOptional = getTableFieldInfoByName(tableName, fieldName);
            if (tableFieldInfoOptional.isPresent()) {
                TableFieldInfo tableFieldInfo = tableFieldInfoOptional.get().clone();
                getTableFieldInfoByName(tableName, countDimension).ifPresent(f -> {
                    Map<String, Object> extraInfo = new HashMap<>();
                    extraInfo.put("counterDep", f.getId());
                    tableFieldInfo.setExtraInfo(extraInfo);
                });
                return Optional.of(tableFieldInfo);
            } else {
                return Optional.empty();
            }
        }

        for (TableSchemaBean tableSchemaBean : tableSchemaBeans) {
            if (StringUtils.equals(tableSchemaBean.getTableName(), tableName)) {
                // With no count dimension the id is synthesised from the table id, for example
                // table "t9" gives "t9_count-field-id". Otherwise it is the id of the field whose
                // transfer name is countDimension, or null when that field is absent.
                String fieldId = StringUtils.isEmpty(countDimension) ? tableSchemaBean.getTableId() + "_" + "count-field-id" :
                        tableSchemaBean.findFieldByTransferName(countDimension).map(f -> f.getFieldData().getField().getId()).orElse(null);
                // A null id skips this table, and the loop goes on to any later table with the
                // same name.
                if (fieldId != null) {
                    if (containsDCFields() && fieldId.contains("P@@@")) {
                        // For DC subjects the count id gets the raw table id as its prefix, not
                        // the transfer model id used in getTableFieldInfoByName.
                        fieldId = tableSchemaBean.getTableId() + "_" + fieldId;
                    }
                    TableFieldInfo countFieldInfo = new TableFieldInfo();
                    countFieldInfo.setName("记录数");
                    countFieldInfo.setTransferName("记录数");
                    // The record-count pseudo field always gets type code 64, and the record-count
                    // name as both name and transfer name.
                    countFieldInfo.setType(64);
                    countFieldInfo.setId(fieldId);
                    return Optional.of(countFieldInfo);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<String> getTableIdByFieldId(String fieldId) {
        // Returns the table of the first field whose id equals fieldId exactly; DC-prefixed ids
        // are not stripped here, so they find no table.
        return tableSchemaBeans.stream().filter(t -> t.getFields().stream().anyMatch(f -> Objects.equals(f.getFieldData().getField().getId(), fieldId))).findFirst().map(TableSchemaBean::getTableId);
    }

    @Override
    public Optional<String> getEngineTypeByFieldId(String fieldId) {
        // Same search as getTableIdByFieldId, returning that table's engine type instead of its
        // id.
        return tableSchemaBeans.stream().filter(t -> t.getFields().stream().anyMatch(f -> Objects.equals(f.getFieldData().getField().getId(), fieldId))).findFirst().map(TableSchemaBean::getEngineType);
    }

    @Override
    public SubjectSchemaBean getSubjectSchemaBean() {
        return subjectSchemaBean;
    }

    @Override
    public boolean isMeasureField(String fieldName) {
        DataPoolBean dataPool = reportPool.getDataPool();
        // Name-based measure checks compare against the measure index name, whereas
        // getTableFieldInfoByName compares against the measure value's names.
        return dataPool.getMeasures().stream()
                .anyMatch(measure -> StringUtils.equals(measure.getMeasureIndex().getName(), fieldName));
    }

    @Override
    public Optional<MeasureIndexBean> getMeasureIndex(String fieldName) {
        DataPoolBean dataPool = reportPool.getDataPool();
        // findAny on a sequential stream: if several measures share an index name, which one is
        // returned is not guaranteed by the stream contract.
        return dataPool.getMeasures().stream().map(MeasureFullConfigBean::getMeasureIndex)
                .filter(measureIndex -> StringUtils.equals(measureIndex.getName(), fieldName))
                .findAny();
    }

    @Override
    public Optional<MeasureValueBean> getMeasureValue(String fieldName) {
        DataPoolBean dataPool = reportPool.getDataPool();
        return dataPool.getMeasures().stream()
                .filter(measure -> StringUtils.equals(measure.getMeasureIndex().getName(), fieldName))
                .map(MeasureFullConfigBean::getMeasureValue)
                .findAny();
    }

    @Override
    public boolean isMeasureFieldById(String fieldId) {
        // Id-based measure checks compare against the id of the measure value, the same id
        // getTableFieldInfoById matches.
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

    @Override
    public List<AnalysisBehaviour> getAttachedAnalysisBehaviours(Item item) {
        // Items with no attached behaviours get an empty list instead of null. Lookup relies on
        // Item's equals and hashCode, as the map is a HashMap keyed by Item.
        return ListUtils.emptyIfNull(attachedAnalysisBehaviours.get(item));
    }

    @Override
    public void addAttachedAnalysisBehaviour(Item item, AnalysisBehaviour analysisBehaviour) {
        // Creates the item's list on its first behaviour; later behaviours are appended in call
        // order.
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
     * Empties the single slot, so getCurrentItemContext then returns an empty Optional.
     */
    public void clearCurrentItemContext() {
        this.currentItemContext = null;
    }

    public void setCurrentItemContext(CurrentItemContext currentItemContext) {
        // Replaces whatever context was held; there is only one slot, so the previous item's
        // context is lost.
        this.currentItemContext = currentItemContext;
    }

    @Override
    public void putAddCalculatedColumnOriginInfo(String id, AddCalculatedColumnOriginInfoBean originInfoBean) {
        formulaOriginalInfos.put(id, originInfoBean);
    }

    @Nullable
    @Override
    public AddCalculatedColumnOriginInfoBean getAddCalculatedColumnOriginInfoBean(String id) {
        return formulaOriginalInfos.get(id);
    }

    @Override
    public Locale getContextLanguage() {
        return contextLanguage;
    }

    /**
     * Immutable holder for the item being processed: its global behaviour, its item id and its
     * resolved field info, all fixed at construction.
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
