/*
 * Builds and recognises the logical table ids of metric-set models, which take the forms
 * modelId::table::sourceTableId, modelId::calculated_fields and modelId::metrics. A field belongs
 * to a metric set when its extraInfo carries one of those three kinds under fieldKind. A table
 * belongs to one when any of its fields does or, failing that, when its id matches one of the id
 * forms under the model the subject schema finds for it. findSourceTableId follows the same order:
 * field metadata first, then parsing the logical table id. Runtime field ids are built through
 * ServiceFieldIdUtils, with the current model id as the table part.
 */
package com.solberix.plugin.ai.base.schema;

import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 指标集特有的Schema表达。
 */
public final class MetricSetSchemaMetadata {

    public static final String FIELD_KIND_KEY = "fieldKind";
    public static final String SOURCE_TABLE_ID_KEY = "sourceTableId";
    public static final String SOURCE_TABLE_KIND = "table";
    public static final String CALCULATED_FIELDS_KIND = "calculated_fields";
    public static final String METRICS_KIND = "metrics";

    private static final String TABLE_ID_SEPARATOR = "::";
    /**
     * isMetricSetField tests the fieldKind value with contains on this list, so a missing, null or
     * non-String value never matches.
     */
    private static final List<String> FIELD_KINDS = Collections.unmodifiableList(Arrays.asList(
            SOURCE_TABLE_KIND,
            CALCULATED_FIELDS_KIND,
            METRICS_KIND
    ));

    private MetricSetSchemaMetadata() {
    }

    /**
     * Example: modelId "m1" and sourceTableId "t9" give "m1::table::t9", and findSourceTableId
     * strips the "m1::table::" prefix to get "t9" back.
     */
    public static String createSourceTableId(String modelId, String sourceTableId) {
        return modelId + TABLE_ID_SEPARATOR + SOURCE_TABLE_KIND + TABLE_ID_SEPARATOR + sourceTableId;
    }

    /**
     * Example: modelId "m1" gives "m1::calculated_fields", which isMetricSetLogicalTableId matches
     * only by exact equality.
     */
    public static String createCalculatedFieldsTableId(String modelId) {
        return modelId + TABLE_ID_SEPARATOR + CALCULATED_FIELDS_KIND;
    }

    public static String createMetricsTableId(String modelId) {
        return modelId + TABLE_ID_SEPARATOR + METRICS_KIND;
    }

    public static boolean isMetricSetField(TableFieldDataBean field) {
        // Each level of the field bean chain is guarded, so a partly built field reads as not
        // belonging to a metric set instead of throwing.
        if (field == null || field.getFieldData() == null || field.getFieldData().getField() == null) {
            return false;
        }
        Map<String, Object> extraInfo = field.getFieldData().getField().getExtraInfo();
        return extraInfo != null && FIELD_KINDS.contains(extraInfo.get(FIELD_KIND_KEY));
    }

    public static boolean isMetricSetTable(SubjectSchemaBean schemaBean, TableSchemaBean tableSchemaBean) {
        if (tableSchemaBean == null) {
            return false;
        }
        // Field metadata is checked first; the schema lookup below is only a fallback, so a table
        // with no tagged fields and a null schemaBean gives false.
        if (tableSchemaBean.getFields() != null && tableSchemaBean.getFields().stream().anyMatch(MetricSetSchemaMetadata::isMetricSetField)) {
            return true;
        }
        if (schemaBean == null) {
            return false;
        }
        return schemaBean.findModelByTableId(tableSchemaBean.getTableId())
                .map(model -> isMetricSetLogicalTableId(model.getModelId(), tableSchemaBean.getTableId()))
                .orElse(false);
    }

    /**
     * 指标集字段的 tableId 保持当前 modelId，只把字段 id 指向 SolbeRix 内部真实字段。
     */
    public static String createRuntimeFieldId(String modelId, String fieldId) {
        return ServiceFieldIdUtils.createFineFieldId(modelId, fieldId);
    }

    /**
     * 指标集计数字段需要对应到 SolbeRix 内部真实源表字段，同时 tableId 落回当前指标集模型。
     */
    public static String createRuntimeCountFieldId(String modelId, String sourceTableId) {
        // The inner id pairs the real source table with the literal "count-field-id", and it is
        // then wrapped again with modelId so the outer table part stays the metric-set model.
        String innerCountFieldId = ServiceFieldIdUtils.createFineFieldId(sourceTableId, "count-field-id");
        return createRuntimeFieldId(modelId, innerCountFieldId);
    }

    /**
     * 指标集真实源表ID优先从字段metadata中读取，读取不到时从逻辑表ID中解析。
     */
    public static Optional<String> findSourceTableId(SubjectSchemaBean schemaBean, TableSchemaBean tableSchemaBean) {
        if (tableSchemaBean == null) {
            return Optional.empty();
        }
        // A null field list is treated as empty; the first tagged field with a non-empty String
        // sourceTableId wins, and fields with other value types are skipped.
        Optional<String> metadataSourceTableId = Optional.ofNullable(tableSchemaBean.getFields())
                .orElse(Collections.emptyList())
                .stream()
                .filter(MetricSetSchemaMetadata::isMetricSetField)
                .map(field -> field.getFieldData().getField().getExtraInfo().get(SOURCE_TABLE_ID_KEY))
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .filter(StringUtils::isNotEmpty)
                .findFirst();
        if (metadataSourceTableId.isPresent()) {
            return metadataSourceTableId;
        }
        if (schemaBean == null) {
            return Optional.empty();
        }
        return schemaBean.findModelByTableId(tableSchemaBean.getTableId())
                .flatMap(model -> {
                    // Example: model "m1" gives prefix "m1::table::"; ids for calculated fields or
                    // metrics never start with it, so they yield empty here.
                    String prefix = model.getModelId() + TABLE_ID_SEPARATOR + SOURCE_TABLE_KIND + TABLE_ID_SEPARATOR;
                    String tableId = tableSchemaBean.getTableId();
                    if (tableId != null && tableId.startsWith(prefix)) {
                        String sourceTableId = tableId.substring(prefix.length());
                        // An id equal to the bare prefix leaves an empty remainder and gives empty
                        // rather than an empty string.
                        return StringUtils.isNotEmpty(sourceTableId) ? Optional.of(sourceTableId) : Optional.empty();
                    }
                    return Optional.empty();
                });
    }

    private static boolean isMetricSetLogicalTableId(String modelId, String tableId) {
        if (StringUtils.isEmpty(modelId) || StringUtils.isEmpty(tableId)) {
            return false;
        }
        String prefix = modelId + TABLE_ID_SEPARATOR;
        // Source-table ids are matched by prefix because they carry a source table suffix, while
        // the other two kinds must match exactly.
        return tableId.startsWith(prefix + SOURCE_TABLE_KIND + TABLE_ID_SEPARATOR)
                || tableId.equals(prefix + CALCULATED_FIELDS_KIND)
                || tableId.equals(prefix + METRICS_KIND);
    }
}
