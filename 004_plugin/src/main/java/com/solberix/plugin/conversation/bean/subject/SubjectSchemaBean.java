/*
 * Represents a subject as a tree of models, tables and fields, with lookups that walk the tree in
 * model, then table, then field order. Field lookups differ in the key they match: ID, name or
 * transfer name; table lookups match ID or name. Helpers also report which model owns given field
 * IDs, list table IDs and DC model IDs, and clone the tree by cloning each model. Most methods go
 * through getModels, so models must be set before use.
 */
package com.solberix.plugin.conversation.bean.subject;

import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.fr.stable.StringUtils;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubjectSchemaBean implements Cloneable {
    private String subjectId;
    private String subjectName;
    private List<SubjectModelSchemaBean> models;

    /**
     * Gives the same result as findAllFieldDataBeans: every field of every table of every model,
     * flattened in order.
     */
    public List<TableFieldDataBean> transferAllTableFieldDataBeans() {
        return getModels().stream().flatMap(m -> m.getTables().stream()).flatMap(t -> t.getFields().stream()).collect(Collectors.toList());
    }

    /**
     * Returns a model that owns a table with this ID; with findAny, which model is chosen when
     * several share the ID is not fixed by the stream contract.
     */
    public Optional<SubjectModelSchemaBean> findModelByTableId(String tableId) {
        return getModels().stream()
                .filter(m -> m.getTables().stream().map(TableSchemaBean::getTableId)
                        .anyMatch(t -> StringUtils.equals(t, tableId))).findAny();
    }

    public Optional<TableSchemaBean> findTableByTableId(String tableId) {
        return getModels().stream().flatMap(m -> m.getTables().stream()).filter(t -> StringUtils.equals(t.getTableId(), tableId)).findAny();
    }

    /**
     * Collects tables whose ID is the literal public_fields across all models, so the list can
     * hold several tables or none.
     */
    public List<TableSchemaBean> findPublicFieldsTable() {
        return getModels().stream().flatMap(m -> m.getTables().stream()).filter(t -> StringUtils.equals(t.getTableId(), "public_fields")).collect(Collectors.toList());
    }

    public Optional<TableSchemaBean> findTableByTableName(String tableName) {
        return getModels().stream().flatMap(m -> m.getTables().stream()).filter(t -> StringUtils.equals(t.getTableName(), tableName)).findAny();
    }

    /**
     * Delegates the per-table search to findFieldById and stops at the first table that yields a
     * value, so earlier models win on duplicate IDs.
     */
    public Optional<TableFieldDataBean> findFieldDataBeanByFieldId(String fieldId) {
        for (SubjectModelSchemaBean model : getModels()) {
            for (TableSchemaBean table : model.getTables()) {
                Optional<TableFieldDataBean> field = table.findFieldById(fieldId);
                if (field.isPresent()) {
                    return field;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Matches the field's name, not its transfer name; the first hit in model, table, field order
     * is returned.
     */
    public Optional<TableFieldDataBean> findFirstFieldDataBeanByFieldName(String fieldName) {
        for (SubjectModelSchemaBean model : getModels()) {
            for (TableSchemaBean table : model.getTables()) {
                for (TableFieldDataBean field : table.getFields()) {
                    if (StringUtils.equals(field.getFieldData().getField().getName(), fieldName)) {
                        return Optional.of(field);
                    }
                }
            }
        }
        return Optional.empty();
    }
    /**
     * Builds a map from model ID to the set of its field IDs, then returns a model ID whose set
     * shares at least one ID with fieldIds. Because the map is a HashMap, the winner among several
     * matching models follows hash order, not list order, and models with equal IDs keep only the
     * last set. Example: fieldIds {a, x} and model M1 with {a, b} yields M1.
     */
    public Optional<String> locateFieldInModel(Collection<String> fieldIds) {
        Map<String, Set<String>> modelFieldMap = new HashMap<>();
        for (SubjectModelSchemaBean model : models) {
            Set<String> fields = model.getTables().stream().flatMap(t -> t.getFields().stream()
                    .map(f -> f.getFieldData().getField().getId())).collect(Collectors.toSet());
            modelFieldMap.put(model.getModelId(), fields);
        }
       return modelFieldMap.entrySet().stream().filter(entry -> {
           // A fresh copy is made per entry because retainAll changes the set it is called on; an
           // empty fieldIds always gives an empty result.
           HashSet<String> filedSet = new HashSet<>(fieldIds);
           filedSet.retainAll(entry.getValue());
           return !filedSet.isEmpty();
        }).findFirst().map(Map.Entry::getKey);
    }

    @NotNull
    public List<TableFieldDataBean> findAllFieldDataBeans() {
        return getModels().stream().flatMap(m -> m.getTables().stream()).flatMap(t -> t.getFields().stream()).collect(Collectors.toList());
    }

    /**
     * Returns the table holding the first field whose ID matches, searching models, tables and
     * fields in order.
     */
    public Optional<TableSchemaBean> findTableByFieldId(String fieldId) {
        for (SubjectModelSchemaBean model : getModels()) {
            for (TableSchemaBean table : model.getTables()) {
                for (TableFieldDataBean field : table.getFields()) {
                    if (StringUtils.equals(field.getFieldData().getField().getId(), fieldId)) {
                        return Optional.of(table);
                    }
                }
            }
        }
        return Optional.empty();
    }
    /**
     * Unlike findFirstFieldDataBeanByFieldName, this matches the field's transfer name.
     */
    public Optional<TableSchemaBean> findTableByFieldName(String fieldName) {
        for (SubjectModelSchemaBean model : getModels()) {
            for (TableSchemaBean table : model.getTables()) {
                for (TableFieldDataBean field : table.getFields()) {
                    if (StringUtils.equals(field.getFieldData().getField().getTransferName(), fieldName)) {
                        return Optional.of(table);
                    }
                }
            }
        }
        return Optional.empty();
    }
    public List<TableSchemaBean> findAllTables(){
        return getModels().stream().flatMap(m -> m.getTables().stream()).collect(Collectors.toList());
    }

    /**
     * Models are copied through SubjectModelSchemaBean.clone, which in turn clones each table, so
     * the new list holds new model objects.
     */
    @Override
    public SubjectSchemaBean clone() {
        return new SubjectSchemaBean(this.getSubjectId(), this.getSubjectName(),
                this.getModels().stream().map(SubjectModelSchemaBean::clone)
                .collect(Collectors.toList()));
    }


    public List<String> findAllTableIds() {
        // DC主题不返回表ID
        if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            return Collections.emptyList();
        }
        // Drops the public_fields and DC_SUBJECT_TABLE_ID entries but keeps duplicate IDs that
        // appear in different models.
        return findAllTables().stream().map(TableSchemaBean::getTableId)
                .filter(tableId -> !StringUtils.equals("public_fields", tableId)
                        && !StringUtils.equals("DC_SUBJECT_TABLE_ID", tableId))
                .collect(Collectors.toList());
    }

    /**
     * Keeps only models flagged belongsToDC and returns their transferModelId rather than modelId;
     * for models built with the short constructors the two are equal.
     */
    public List<String> findAllModelIds() {
        return getModels().stream().filter(SubjectModelSchemaBean::isBelongsToDC)
                .map(SubjectModelSchemaBean::getTransferModelId).collect(Collectors.toList());
    }
}
