/*
 * Narrows a runtime BI catalog schema down to the fields the stable schema also describes, and
 * returns copies of the stable definitions with their field values removed. filter builds two maps
 * first: stable models keyed by model id, and authorized field ids per runtime model id. It then
 * passes each runtime model through copyAuthorizedModel. Field ids on both sides go through
 * normalizeFieldId so they compare in the same form. When there is no stable schema, sanitize is
 * used instead. Either path throws SecurityException rather than return a schema with nothing
 * usable in it.
 */
package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SolbeRixCatalogSemanticSchemaFilter {

    /**
     * The result takes its models from the stable schema and its field set from the runtime
     * schema. The output keeps the runtime model order, but every table and field in it is copied
     * from the stable side.
     */
    public SubjectSchemaBean filter(SubjectSchemaBean stableSchema, SubjectSchemaBean runtimeSchema) {
        if (runtimeSchema == null) {
            return null;
        }
        // A stable schema whose model list is null counts as missing, so the runtime schema is
        // only sanitized and not intersected.
        if (stableSchema == null || stableSchema.getModels() == null) {
            return sanitize(runtimeSchema);
        }
        Map<String, SubjectModelSchemaBean> stableModels = indexStableModels(stableSchema);
        Map<String, Set<String>> authorizedFields = collectAuthorizedFields(runtimeSchema);
        List<SubjectModelSchemaBean> models = new ArrayList<>();
        if (runtimeSchema.getModels() != null) {
            for (SubjectModelSchemaBean runtimeModel : runtimeSchema.getModels()) {
                // Runtime models without an id cannot be matched to a stable model, so they are
                // dropped.
                if (runtimeModel == null || StringUtils.isBlank(runtimeModel.getModelId())) {
                    continue;
                }
                SubjectModelSchemaBean stableModel = stableModels.get(runtimeModel.getModelId());
                Set<String> fieldIds = authorizedFields.get(runtimeModel.getModelId());
                // Returns null when the model id is unknown to the stable schema or when no stable
                // field matches. Such a model is silently left out.
                SubjectModelSchemaBean filteredModel = copyAuthorizedModel(stableModel, fieldIds);
                if (filteredModel != null) {
                    models.add(filteredModel);
                }
            }
        }
        // Throws instead of returning an empty subject, so a caller never gets a schema with no
        // fields.
        if (models.isEmpty()) {
            throw new SecurityException("No authorized BI catalog fields are available");
        }
        // Subject id, name and description come from the stable schema, not the runtime one.
        return new SubjectSchemaBean(
                stableSchema.getSubjectId(),
                stableSchema.getSubjectName(),
                stableSchema.getSubjectDesc(),
                models
        );
    }

    /**
     * Strips dimension enums through cloneAndRemoveDimensionEnum. It then requires every model to
     * keep at least one non-empty field list.
     */
    public SubjectSchemaBean sanitize(SubjectSchemaBean runtimeSchema) {
        if (runtimeSchema == null) {
            return null;
        }
        SubjectSchemaBean sanitizedSchema = runtimeSchema.cloneAndRemoveDimensionEnum();
        if (sanitizedSchema.getModels() != null) {
            for (SubjectModelSchemaBean model : sanitizedSchema.getModels()) {
                // A model passes only if it is non-null, has a table list, and has at least one
                // non-null table whose field list is non-empty. Tables with null fields are
                // filtered out before allMatch. So a model whose tables are all null yields an
                // empty stream, allMatch returns true, and the model is rejected.
                if (model != null && model.getTables() != null && !model.getTables().stream()
                        .filter(table -> table != null && table.getFields() != null)
                        .allMatch(table -> table.getFields().isEmpty())) {
                    continue;
                }
                throw new SecurityException("No authorized BI catalog fields are available");
            }
        }
        return sanitizedSchema;
    }

    /**
     * If two stable models share an id, the later one replaces the earlier in the map.
     */
    private Map<String, SubjectModelSchemaBean> indexStableModels(SubjectSchemaBean stableSchema) {
        Map<String, SubjectModelSchemaBean> models = new HashMap<>();
        for (SubjectModelSchemaBean model : stableSchema.getModels()) {
            if (model != null && StringUtils.isNotBlank(model.getModelId())) {
                models.put(model.getModelId(), model);
            }
        }
        return models;
    }

    /**
     * Maps each runtime model id to its normalized field ids. A model with a null table list gets
     * no entry, so filter later finds a null set and drops it. A repeated model id replaces the
     * earlier set rather than merging with it.
     */
    private Map<String, Set<String>> collectAuthorizedFields(SubjectSchemaBean runtimeSchema) {
        Map<String, Set<String>> authorizedFields = new HashMap<>();
        if (runtimeSchema.getModels() == null) {
            return authorizedFields;
        }
        for (SubjectModelSchemaBean model : runtimeSchema.getModels()) {
            if (model == null || StringUtils.isBlank(model.getModelId()) || model.getTables() == null) {
                continue;
            }
            Set<String> fieldIds = new HashSet<>();
            for (TableSchemaBean table : model.getTables()) {
                if (table == null || table.getFields() == null) {
                    continue;
                }
                for (TableFieldDataBean field : table.getFields()) {
                    String fieldId = getFieldId(field);
                    if (StringUtils.isNotBlank(fieldId)) {
                        // Normalized the same way as the stable ids in copyAuthorizedModel, so
                        // encoded and decoded forms of one id still match.
                        fieldIds.add(normalizeFieldId(fieldId));
                    }
                }
            }
            authorizedFields.put(model.getModelId(), fieldIds);
        }
        return authorizedFields;
    }

    private SubjectModelSchemaBean copyAuthorizedModel(SubjectModelSchemaBean stableModel, Set<String> fieldIds) {
        // A missing stable model, or an empty or absent authorized set, yields null and excludes
        // the model.
        if (stableModel == null || stableModel.getTables() == null || fieldIds == null || fieldIds.isEmpty()) {
            return null;
        }
        List<TableSchemaBean> tables = new ArrayList<>();
        for (TableSchemaBean stableTable : stableModel.getTables()) {
            if (stableTable == null || stableTable.getFields() == null) {
                continue;
            }
            List<TableFieldDataBean> fields = new ArrayList<>();
            for (TableFieldDataBean stableField : stableTable.getFields()) {
                String stableFieldId = getFieldId(stableField);
                if (StringUtils.isNotBlank(stableFieldId) && fieldIds.contains(normalizeFieldId(stableFieldId))) {
                    // A non-blank id from getFieldId implies getFieldData is non-null, so clearing
                    // the clone's data cannot hit a null here.
                    TableFieldDataBean copiedField = stableField.clone();
                    copiedField.getFieldData().setData(Collections.emptyList());
                    fields.add(copiedField);
                }
            }
            // Tables with no authorized field are left out, and a model with no remaining table
            // becomes null.
            if (!fields.isEmpty()) {
                tables.add(new TableSchemaBean(
                        stableTable.getTableId(),
                        stableTable.getTableName(),
                        stableTable.getEngineType(),
                        fields
                ));
            }
        }
        if (tables.isEmpty()) {
            return null;
        }
        return new SubjectModelSchemaBean(
                stableModel.getModelId(),
                stableModel.getModelName(),
                stableModel.isBelongsToDC(),
                tables,
                stableModel.getTransferModelId()
        );
    }

    private String getFieldId(TableFieldDataBean field) {
        if (field == null || field.getFieldData() == null || field.getFieldData().getField() == null) {
            return null;
        }
        return field.getFieldData().getField().getId();
    }

    /**
     * Uses the decoded name when ServiceFieldIdUtils returns a non-blank value; otherwise the raw
     * id is used unchanged.
     */
    private String normalizeFieldId(String fieldId) {
        String decodedFieldId = ServiceFieldIdUtils.getDecodeFieldNameFromFineFieldId(fieldId);
        return StringUtils.isNotBlank(decodedFieldId) ? decodedFieldId : fieldId;
    }
}
