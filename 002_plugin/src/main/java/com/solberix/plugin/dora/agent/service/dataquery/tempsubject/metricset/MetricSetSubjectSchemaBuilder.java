/*
 * Converts one or more metric set structures, fetched from MetricSetProviderService under a user's
 * authority, into a single SubjectSchemaBean with one model per queryable metric set. Each model
 * gets its source tables, then an optional calculated-fields table, then an optional metrics
 * table. All three share one field-id map that rejects duplicate ids and later receives dimension
 * values. The public entry points differ only in whether a missing structure is skipped or raises
 * an exception.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset;

import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetCalculateFieldStructureBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetMetricStructureBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetStructureBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetTableFieldStructureBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetTableStructureBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.impl.helper.vo.BIDcModelVOHelper;
import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.ai.base.schema.MetricSetSchemaMetadata;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldData;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.MetricSetCondition;
import com.solberix.plugin.dora.agent.service.dataquery.DoraTempSubjectContext;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * MetricSet 主题构造器。
 * <p>
 * 该类负责把 MetricSet 的表字段、计算字段和指标元数据转换为 SubjectSchemaBean，
 * 主题模型 id 直接使用原始 MetricSet id。
 */
@AutoBind
@Conditional(MetricSetCondition.class)
public class MetricSetSubjectSchemaBuilder {

    /**
     * Fixed display name given to the combined subject returned by every build call.
     */
    public static final String METRIC_SET_SUBJECT_NAME = "Dora Metric Set";

    /**
     * Fallback engine type used when neither the metric set structure nor a table supplies one.
     */
    private static final String DEFAULT_ENGINE_TYPE = "spider";
    /**
     * Business type codes compared against getBusinessType; any other code is treated as a
     * non-measure field but is never queued for dimension value loading.
     */
    private static final int SEMANTIC_DIMENSION = 1;
    private static final int SEMANTIC_MEASURE = 2;
    private static final String CALCULATED_FIELDS_TABLE_NAME = "CalculatedFields";
    private static final String METRICS_TABLE_NAME = "Metrics";
    private static final String EXTRA_DESCRIPTION = "description";
    private static final String EXTRA_CALIBER_NAME = "caliberName";

    /**
     * Source of structures and dimension values; every build call goes through it.
     */
    private final MetricSetProviderService metricSetProviderService;

    public MetricSetSubjectSchemaBuilder() {
        // The no-argument form looks the service up from ConversationContext.
        this(ConversationContext.getBean(MetricSetProviderService.class));
    }

    /**
     * Package-private so a caller in the same package can supply the service directly.
     */
    MetricSetSubjectSchemaBuilder(MetricSetProviderService metricSetProviderService) {
        this.metricSetProviderService = metricSetProviderService;
    }

    public SubjectSchemaBean buildStableSubjectSchema(
            DoraTempSubjectContext<MetricSetTempSubjectModelMapping> context, UserAuthority userAuthority)
            throws FineEngineException {
        // Turns each mapping into a ref in list order, so models come out in mapping order.
        List<MetricSetTempSubjectService.MetricSetRef> refs = context.getModelMappings().stream()
                .map(mapping -> new MetricSetTempSubjectService.MetricSetRef(
                        mapping.getDatasourceId(), mapping.getMetricSetId(),
                        mapping.getMetricSetName()))
                .collect(Collectors.toList());
        return buildStableSubjectSchema(refs, userAuthority);
    }

    public SubjectSchemaBean buildStableSubjectSchema(
            List<MetricSetTempSubjectService.MetricSetRef> metricSetRefs, UserAuthority userAuthority)
            throws FineEngineException {
        return buildStableSubjectSchema(metricSetRefs, userAuthority, false);
    }

    /**
     * Same build, but metric sets whose structure cannot be found are dropped instead of failing
     * the whole schema.
     */
    protected SubjectSchemaBean buildAvailableStableSubjectSchema(
            List<MetricSetTempSubjectService.MetricSetRef> metricSetRefs, UserAuthority userAuthority)
            throws FineEngineException {
        return buildStableSubjectSchema(metricSetRefs, userAuthority, true);
    }

    private SubjectSchemaBean buildStableSubjectSchema(
            List<MetricSetTempSubjectService.MetricSetRef> metricSetRefs, UserAuthority userAuthority,
            boolean skipFailedStructures) throws FineEngineException {
        // The subject id and name are fixed, so every result shares them no matter which metric
        // sets are included.
        SubjectSchemaBean schema = new SubjectSchemaBean();
        schema.setSubjectId("DORA_METRIC_SET_SUBJECT_ID");
        schema.setSubjectName(METRIC_SET_SUBJECT_NAME);
        // A null or empty ref list returns an empty model list without calling the provider.
        if (CollectionUtils.isEmpty(metricSetRefs)) {
            schema.setModels(Collections.emptyList());
            return schema;
        }
        // Null refs and blank ids are dropped and duplicate ids collapsed so the provider receives
        // one batched lookup per distinct id.
        List<String> metricSetIds = metricSetRefs.stream()
                .filter(ref -> ref != null && StringUtils.isNotBlank(ref.getMetricSetId()))
                .map(MetricSetTempSubjectService.MetricSetRef::getMetricSetId).distinct()
                .collect(Collectors.toList());
        // The skip flag selects the provider method and also decides below what a missing map
        // entry means.
        Map<String, DCMetricSetStructureBean> structures = skipFailedStructures
                ? metricSetProviderService.getAvailableStructures(metricSetIds, userAuthority)
                : metricSetProviderService.getStructures(metricSetIds, userAuthority);

        List<SubjectModelSchemaBean> models = new ArrayList<>();
        // Iterates the original refs rather than the deduplicated ids, so model order follows the
        // caller's list.
        for (MetricSetTempSubjectService.MetricSetRef ref : metricSetRefs) {
            if (ref == null || StringUtils.isBlank(ref.getMetricSetId())) {
                continue;
            }
            DCMetricSetStructureBean structure = structures.get(ref.getMetricSetId());
            // In strict mode a ref with no structure aborts the build with IllegalStateException;
            // in skip mode it is silently left out.
            if (structure == null) {
                if (skipFailedStructures) {
                    continue;
                }
                throw new IllegalStateException(
                        "Missing MetricSet structure mapping: " + ref.getMetricSetId());
            }
            // Non-queryable metric sets are logged with their publish status and skipped in both
            // modes.
            if (!structure.isQuerySupported()) {
                FineLoggerFactory.getLogger().info(
                        "[MetricSetSubjectSchemaBuilder] Skip non-queryable metric set, metricSetId={}, publishStatus={}",
                        ref.getMetricSetId(), structure.getPublishStatus());
                continue;
            }
            models.add(buildModelSchema(ref, structure, userAuthority));
        }
        schema.setModels(models);
        return schema;
    }

    private SubjectModelSchemaBean buildModelSchema(MetricSetTempSubjectService.MetricSetRef ref,
            DCMetricSetStructureBean structure, UserAuthority userAuthority)
            throws FineEngineException {
        // 直接使用原始 MetricSet id 作为 Dora 可见主题模型 id。
        String metricSetId = ref.getMetricSetId();
        // Name falls back in three steps: e.g. structure name blank and ref name "Sales" gives
        // "Sales"; if both are blank the metric set id is used.
        String metricSetName = StringUtils.defaultIfBlank(structure.getName(),
                StringUtils.defaultIfBlank(ref.getMetricSetName(), metricSetId));
        String engineType = StringUtils.defaultIfBlank(structure.getEngineType(), DEFAULT_ENGINE_TYPE);
        List<TableSchemaBean> tables = buildMetricSetTables(
                metricSetId, engineType, structure, userAuthority);
        return new SubjectModelSchemaBean(metricSetId, metricSetName, true, tables, metricSetId);
    }

    /**
     * Field ids must be unique across all tables of one metric set, and table names are made
     * unique in the order tables are added: source tables first, then calculated fields, then
     * metrics.
     */
    private List<TableSchemaBean> buildMetricSetTables(String metricSetId, String metricSetEngineType,
            DCMetricSetStructureBean structure, UserAuthority userAuthority) throws FineEngineException {
        List<TableSchemaBean> tables = new ArrayList<>();
        Map<String, TableFieldDataBean> fieldsById = new LinkedHashMap<>();
        Set<String> tableNames = new HashSet<>();
        List<String> dimensionFieldIds = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(structure.getTables())) {
            for (DCMetricSetTableStructureBean table : structure.getTables()) {
                // Null table entries are ignored, but a table with a blank id stops the build
                // because its composed table id would be unusable.
                if (table == null) {
                    continue;
                }
                if (StringUtils.isBlank(table.getId())) {
                    throw new IllegalStateException(
                            "MetricSet table id is empty: " + metricSetId);
                }
                // The composed id scopes the table to this metric set, while the raw table id is
                // kept in each field's extraInfo as sourceTableId.
                String tableId = MetricSetSchemaMetadata.createSourceTableId(
                        metricSetId, table.getId());
                List<TableFieldDataBean> fields = new ArrayList<>();
                if (CollectionUtils.isNotEmpty(table.getFields())) {
                    for (DCMetricSetTableFieldStructureBean field : table.getFields()) {
                        addField(fields, fieldsById, appendTableField(tableId, table.getId(), field),
                                metricSetId);
                        // Only non-blank ids with the dimension business type are queued; measures
                        // and other codes get no value list.
                        if (field != null && field.getBusinessType() == SEMANTIC_DIMENSION
                                && StringUtils.isNotBlank(field.getId())) {
                            dimensionFieldIds.add(field.getId());
                        }
                    }
                }
                // Name falls back to the table id, then gets a numeric suffix if another table
                // already used it.
                String tableName = uniqueTableName(
                        StringUtils.defaultIfBlank(table.getName(), table.getId()), tableNames);
                // A table's own engine type overrides the metric set one.
                String engineType = StringUtils.defaultIfBlank(table.getEngineType(), metricSetEngineType);
                tables.add(new TableSchemaBean(tableId, tableName, engineType, fields));
            }
        }

        List<TableFieldDataBean> calculateFields = new ArrayList<>();
        String calculateTableId = MetricSetSchemaMetadata.createCalculatedFieldsTableId(metricSetId);
        if (CollectionUtils.isNotEmpty(structure.getCalculateFields())) {
            for (DCMetricSetCalculateFieldStructureBean field : structure.getCalculateFields()) {
                addField(calculateFields, fieldsById,
                        appendCalculateField(calculateTableId, field), metricSetId);
                if (field != null && field.getBusinessType() == SEMANTIC_DIMENSION
                        && StringUtils.isNotBlank(field.getId())) {
                    dimensionFieldIds.add(field.getId());
                }
            }
        }
        // The calculated-fields table is added only if at least one field survived; it is named
        // after the source tables, so a source table already called CalculatedFields pushes it to
        // "CalculatedFields (2)".
        if (!calculateFields.isEmpty()) {
            tables.add(new TableSchemaBean(calculateTableId,
                    uniqueTableName(CALCULATED_FIELDS_TABLE_NAME, tableNames),
                    metricSetEngineType, calculateFields));
        }

        List<TableFieldDataBean> metrics = new ArrayList<>();
        String metricTableId = MetricSetSchemaMetadata.createMetricsTableId(metricSetId);
        if (CollectionUtils.isNotEmpty(structure.getMetrics())) {
            for (DCMetricSetMetricStructureBean metric : structure.getMetrics()) {
                // Metrics are never queued for dimension values.
                addField(metrics, fieldsById, appendMetric(metricTableId, metric), metricSetId);
            }
        }
        if (!metrics.isEmpty()) {
            tables.add(new TableSchemaBean(metricTableId,
                    uniqueTableName(METRICS_TABLE_NAME, tableNames), metricSetEngineType, metrics));
        }

        // Runs last, once every field is registered, and fills values into beans that the returned
        // tables already hold.
        loadDimensionValues(metricSetId, dimensionFieldIds, fieldsById, userAuthority);
        return tables;
    }

    private TableFieldDataBean appendTableField(String tableId, String sourceTableId,
            DCMetricSetTableFieldStructureBean field) throws FineEngineException {
        // Returns null for a missing field or blank id; addField then skips it.
        if (field == null || StringUtils.isBlank(field.getId())) {
            return null;
        }
        // Measure fields become FieldType.Metric; all other business types are mapped to Date or
        // Dimension from their field type.
        boolean measure = field.getBusinessType() == SEMANTIC_MEASURE;
        int columnType = toColumnType(field.getFieldType(), measure);
        Map<String, Object> extraInfo = new HashMap<>();
        extraInfo.put("fieldKind", "table");
        extraInfo.put("sourceTableId", sourceTableId);
        // Display name prefers the alias over the field name; source table fields are neither
        // aggregated nor calculated.
        return createField(tableId, field.getId(),
                StringUtils.defaultIfBlank(field.getAlias(), field.getName()),
                measure ? FieldType.Metric : toDimensionFieldType(field.getFieldType()), columnType,
                false, false, Collections.emptyList(), extraInfo);
    }

    private TableFieldDataBean appendCalculateField(String tableId,
            DCMetricSetCalculateFieldStructureBean field) throws FineEngineException {
        if (field == null || StringUtils.isBlank(field.getId())) {
            return null;
        }
        boolean measure = field.getBusinessType() == SEMANTIC_MEASURE;
        int columnType = toColumnType(field.getFieldType(), measure);
        Map<String, Object> extraInfo = new HashMap<>();
        extraInfo.put("fieldKind", "calculated_fields");
        if (StringUtils.isNotBlank(field.getDescription())) {
            extraInfo.put(EXTRA_DESCRIPTION, field.getDescription());
        }
        // Same mapping as table fields except that the calculate flag is set and an optional
        // description is kept instead of a source table id.
        return createField(tableId, field.getId(), field.getName(),
                measure ? FieldType.Metric : toDimensionFieldType(field.getFieldType()), columnType,
                false, true, Collections.emptyList(), extraInfo);
    }

    private TableFieldDataBean appendMetric(String tableId, DCMetricSetMetricStructureBean metric) {
        if (metric == null || StringUtils.isBlank(metric.getId())) {
            return null;
        }
        Map<String, Object> extraInfo = new HashMap<>();
        extraInfo.put("fieldKind", "metrics");
        if (StringUtils.isNotBlank(metric.getDescription())) {
            extraInfo.put(EXTRA_DESCRIPTION, metric.getDescription());
        }
        if (StringUtils.isNotBlank(metric.getCaliberName())) {
            extraInfo.put(EXTRA_CALIBER_NAME, metric.getCaliberName());
        }
        // Metrics are always Metric-typed with the aggregate flag set, and their column type comes
        // from the helper rather than from a source field type.
        return createField(tableId, metric.getId(), metric.getName(), FieldType.Metric,
                BIDcModelVOHelper.getMetricColumnType(true), true, false,
                Collections.emptyList(), extraInfo);
    }

    private TableFieldDataBean createField(String tableId, String fieldId, String name,
            FieldType fieldType, int columnType, boolean aggregate, boolean calculate,
            List<Object> values, Map<String, Object> extraInfo) {
        TableFieldInfo info = new TableFieldInfo();
        info.setId(fieldId);
        // Name and transfer name both fall back to the field id when the given name is blank.
        info.setName(StringUtils.defaultIfBlank(name, fieldId));
        info.setTransferName(StringUtils.defaultIfBlank(name, fieldId));
        info.setType(columnType);
        info.setExtraInfo(extraInfo);
        TableFieldDataBean bean = new TableFieldDataBean(tableId, fieldType,
                new TableFieldData(info, values));
        bean.getFieldSymbols().setAggregate(aggregate);
        bean.getFieldSymbols().setCalculate(calculate);
        return bean;
    }

    private void addField(List<TableFieldDataBean> tableFields,
            Map<String, TableFieldDataBean> fieldsById, TableFieldDataBean field, String metricSetId) {
        // Null results from the append methods are dropped here, so one null check covers all
        // three field kinds.
        if (field == null) {
            return;
        }
        String fieldId = field.getFieldData().getField().getId();
        // Duplicate detection spans every table of the metric set: e.g. a table field and a metric
        // both with id "m1" throw, naming the metric set and "m1".
        if (fieldsById.putIfAbsent(fieldId, field) != null) {
            throw new IllegalStateException("Duplicate MetricSet field id, metricSetId="
                    + metricSetId + ", fieldId=" + fieldId);
        }
        tableFields.add(field);
    }

    /**
     * Set.add returns false for a name already taken, so "Orders" used three times yields
     * "Orders", "Orders (2)", "Orders (3)"; the chosen name is recorded in the shared set.
     */
    private String uniqueTableName(String tableName, Set<String> usedTableNames) {
        String candidate = tableName;
        int suffix = 2;
        while (!usedTableNames.add(candidate)) {
            candidate = tableName + " (" + suffix++ + ")";
        }
        return candidate;
    }

    private void loadDimensionValues(String metricSetId, List<String> fieldIds,
            Map<String, TableFieldDataBean> fields, UserAuthority userAuthority) {
        // With no dimension ids the provider is not called at all.
        if (fieldIds.isEmpty()) {
            return;
        }
        try {
            Map<String, List<Object>> values = metricSetProviderService.getDimensionValues(
                    metricSetId, fieldIds, userAuthority);
            // Returned keys that match no registered field, or a field without field data, are
            // ignored.
            for (Map.Entry<String, List<Object>> entry : values.entrySet()) {
                TableFieldDataBean field = fields.get(entry.getKey());
                if (field != null && field.getFieldData() != null) {
                    field.getFieldData().setData(entry.getValue());
                }
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn(
                    "[MetricSetSubjectSchemaBuilder] Load dimension values failed, metricSetId={}",
                    metricSetId, e);
        }
    }

    // 日期类字段类型按 Date 维度处理，其余按普通维度处理。
    private FieldType toDimensionFieldType(int fieldType) {
        return fieldType == 48
                || fieldType == 110
                || fieldType == 115 ? FieldType.Date : FieldType.Dimension;
    }

    /**
     * Codes accepted by isBusinessModelColumnType pass through unchanged; others are converted by
     * the helper, choosing the measure or dimension mapping.
     */
    private int toColumnType(int fieldType, boolean measure) throws FineEngineException {
        if (isBusinessModelColumnType(fieldType)) {
            return fieldType;
        }
        return measure ? BIDcModelVOHelper.getMeasureColumnType(fieldType)
                : BIDcModelVOHelper.getDimensionColumnType(fieldType);
    }

    /**
     * Lists the field type codes that need no conversion in toColumnType.
     */
    private boolean isBusinessModelColumnType(int type) {
        return type == 108
                || type == 110
                || type == 109
                || type == 111
                || type == 112
                || type == 115
                || type == 113
                || type == 114
                || type == 116
                || type == 64;
    }
}
