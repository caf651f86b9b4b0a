/*
 * Describes one subject as a list of models, each with tables and fields, and answers lookups over
 * that tree. Most finders walk models, then tables, then fields in list order and stop at the
 * first match, while the list finders flatten the whole tree. Field matches are made on the
 * original name, the transfer name or the field id, depending on the method. clone copies the
 * model list through SubjectModelSchemaBean.clone, and cloneAndRemoveDimensionEnum builds on it to
 * give a copy whose fields carry no enumerated values.
 */
package com.solberix.plugin.ai.base.schema;

import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.fr.stable.StringUtils;
import com.fr.third.esotericsoftware.kryo.DefaultSerializer;
import com.fr.third.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Arrays;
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

/**
 * 主题的模型、表和字段模式
 *
 */
@DefaultSerializer(CompatibleFieldSerializer.class)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubjectSchemaBean implements Cloneable {

    private String subjectId;
    private String subjectName;
    private String subjectDesc;
    /**
     * The order of this list decides which model a first-match lookup returns when ids or names
     * occur in more than one model.
     */
    private List<SubjectModelSchemaBean> models;

    /**
     * 将模型中的表和字段转换为一层
     *
     */
    public List<TableFieldDataBean> transferAllTableFieldDataBeans() {
        // Keeps model order, then table order, then field order in the flat result.
        return this.getModels().stream().flatMap(m -> m.getTables().stream()).flatMap(t -> t.getFields().stream()).collect(Collectors.toList());
    }

    public Optional<SubjectModelSchemaBean> findModelByTableId(String tableId) {
        // A model qualifies when any of its tables has this id; with findAny, which of several
        // such models comes back is not fixed.
        return this.getModels().stream().filter(m -> m.getTables().stream().map(TableSchemaBean::getTableId).anyMatch(t -> StringUtils.equals(t, tableId))).findAny();
    }

    public Optional<TableSchemaBean> findTableByTableId(String tableId) {
        return this.getModels().stream().flatMap(m -> m.getTables().stream()).filter(t -> StringUtils.equals(t.getTableId(), tableId)).findAny();
    }

    public List<TableSchemaBean> findPublicFieldsTable() {
        // Collects every table with the reserved id "public_fields" across all models, so the list
        // can hold more than one table or none.
        return this.getModels().stream().flatMap(m -> m.getTables().stream()).filter(t -> StringUtils.equals(t.getTableId(), "public_fields")).collect(Collectors.toList());
    }

    public Optional<TableSchemaBean> findTableByTableName(String tableName) {
        return this.getModels().stream().flatMap(m -> m.getTables().stream()).filter(t -> StringUtils.equals(t.getTableName(), tableName)).findAny();
    }


    /**
     * Delegates the match inside each table to TableSchemaBean.findFieldById and returns the first
     * hit, scanning models and tables in order.
     */
    public Optional<TableFieldDataBean> findFieldDataBeanByFieldId(String fieldId) {
        for (SubjectModelSchemaBean model : this.getModels()) {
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
     * Only models whose id equals modelId exactly are searched; if several models share that id,
     * later ones are tried when an earlier one has no such field.
     */
    public Optional<TableFieldDataBean> findFieldDataBeanByModelIdAndFieldId(String modelId, String fieldId) {
        for (SubjectModelSchemaBean model : this.getModels()) {
            if (StringUtils.equals(model.getModelId(), modelId)) {
                for (TableSchemaBean table : model.getTables()) {
                    Optional<TableFieldDataBean> field = table.findFieldById(fieldId);
                    if (field.isPresent()) {
                        return field;
                    }
                }
            }
        }
        return Optional.empty();
    }

    public List<TableFieldDataBean> findFieldDataBeansByModelId(String modelId) {
        for (SubjectModelSchemaBean model : this.getModels()) {
            // A model id may hold several ids separated by commas, and the model qualifies when
            // one of them equals modelId. For example, model id "a,b" with modelId "b" qualifies
            // and yields the fields of its tables whose table id is "b". The first qualifying
            // model's result is returned even when empty, and later models are not checked.
            if (Arrays.stream(model.getModelId().split(",")).anyMatch(id -> StringUtils.equals(id, modelId))) {
                return model.getTables().stream().filter(t -> StringUtils.equals(t.getTableId(), modelId)).flatMap(t -> t.getFields().stream()).collect(Collectors.toList());
            }
        }
        return Collections.emptyList();
    }


    /**
     * Compares against the original name, not the transfer name; the first field in model, table
     * and field order wins.
     */
    public Optional<TableFieldDataBean> findFirstFieldDataBeanByFieldName(String fieldName) {
        for (SubjectModelSchemaBean model : this.getModels()) {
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

    public Optional<TableFieldDataBean> findFieldDataBeanByTableIdAndFieldName(String tableId, String fieldName) {
        for (SubjectModelSchemaBean model : this.getModels()) {
            for (TableSchemaBean table : model.getTables()) {
                if (StringUtils.equals(table.getTableId(), tableId)) {
                    for (TableFieldDataBean field : table.getFields()) {
                        if (StringUtils.equals(field.getFieldData().getField().getName(), fieldName)) {
                            return Optional.of(field);
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Like the name lookup, but matches the transfer name within tables that have the given id.
     */
    public Optional<TableFieldDataBean> findFieldDataBeanByTableIdAndTransferName(String tableId, String transferName) {
        for (SubjectModelSchemaBean model : this.getModels()) {
            for (TableSchemaBean table : model.getTables()) {
                if (StringUtils.equals(table.getTableId(), tableId)) {
                    for (TableFieldDataBean field : table.getFields()) {
                        if (StringUtils.equals(field.getFieldData().getField().getTransferName(), transferName)) {
                            return Optional.of(field);
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    public String findOriginName(String tableId, String transferName) {
        // Maps a transfer name back to the original name, falling back to the input. For example,
        // if table "t1" has a field named "y" with transfer name "x", then ("t1", "x") gives "y"
        // and ("t1", "z") gives "z".
        return findFieldDataBeanByTableIdAndTransferName(tableId, transferName).map(f -> f.getFieldData().getField().getName()).orElse(transferName);
    }


    public Optional<TableFieldDataBean> findFieldDataBeanByTableNameAndFieldName(String tableName, String fieldName) {
        for (SubjectModelSchemaBean model : this.getModels()) {
            for (TableSchemaBean table : model.getTables()) {
                if (StringUtils.equals(table.getTableName(), tableName)) {
                    for (TableFieldDataBean field : table.getFields()) {
                        if (StringUtils.equals(field.getFieldData().getField().getName(), fieldName)) {
                            return Optional.of(field);
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }


    /**
     * Builds a map from model id to the set of that model's field ids, then returns the id of a
     * model that shares at least one id with fieldIds. For example, with fieldIds {f1, f9}, model
     * A {f1, f2} and model B {f3}, the answer is A. An empty fieldIds never matches. Models with
     * the same id overwrite each other in the map, and which of several qualifying models is
     * returned follows HashMap order.
     */
    public Optional<String> locateFieldInModel(Collection<String> fieldIds) {
        Map<String, Set<String>> modelFieldMap = new HashMap<>();
        for (SubjectModelSchemaBean model : models) {
            Set<String> fields = model.getTables().stream().flatMap(t -> t.getFields().stream().map(f -> f.getFieldData().getField().getId())).collect(Collectors.toSet());
            modelFieldMap.put(model.getModelId(), fields);
        }
        return modelFieldMap.entrySet().stream()
                .filter(entry -> {
                    // A fresh copy is made for each entry because retainAll changes the set it is
                    // called on.
                    HashSet<String> filedSet = new HashSet<>(fieldIds);
                    filedSet.retainAll(entry.getValue());
                    return !filedSet.isEmpty();
                })
                .findFirst()
                .map(Map.Entry::getKey);
    }


    @NotNull
    public List<TableFieldDataBean> findAllFieldDataBeans() {
        return this.getModels().stream()
                .flatMap(m -> m.getTables().stream())
                .flatMap(t -> t.getFields().stream())
                .collect(Collectors.toList());
    }

    public Optional<TableSchemaBean> findTableByFieldId(String fieldId) {
        for (SubjectModelSchemaBean model : this.getModels()) {
            for (TableSchemaBean table : model.getTables()) {
                for (TableFieldDataBean field : table.getFields()) {
                    // Compares the field's own id directly, unlike findFieldDataBeanByFieldId,
                    // which goes through TableSchemaBean.findFieldById.
                    if (StringUtils.equals(field.getFieldData().getField().getId(), fieldId)) {
                        return Optional.of(table);
                    }
                }
            }
        }
        return Optional.empty();
    }

    public Optional<TableSchemaBean> findTableByFieldName(String fieldName) {
        for (SubjectModelSchemaBean model : this.getModels()) {
            for (TableSchemaBean table : model.getTables()) {
                for (TableFieldDataBean field : table.getFields()) {
                    // Despite the parameter name, this matches the transfer name, not the original
                    // name.
                    if (StringUtils.equals(field.getFieldData().getField().getTransferName(), fieldName)) {
                        return Optional.of(table);
                    }
                }
            }
        }
        return Optional.empty();
    }

    public List<TableSchemaBean> findAllTables() {
        return this.getModels().stream().flatMap(m -> m.getTables().stream()).collect(Collectors.toList());
    }

    @Override
    public SubjectSchemaBean clone() {
        // The copy has new model lists built by SubjectModelSchemaBean.clone; the id, name and
        // description strings are reused.
        return new SubjectSchemaBean(this.getSubjectId(), this.getSubjectName(), this.getSubjectDesc(), this.getModels().stream().map(SubjectModelSchemaBean::clone).collect(Collectors.toList()));
    }

    public List<String> findAllTableIds() {
        // A DC subject yields no table ids at all, whatever tables its models hold.
        if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            return Collections.emptyList();
        }
        // Drops the reserved ids "public_fields" and "DC_SUBJECT_TABLE_ID" and keeps the rest in
        // order, duplicates included.
        return findAllTables().stream().map(TableSchemaBean::getTableId).filter(tableId -> !StringUtils.equals("public_fields", tableId)).filter(tableId -> !StringUtils.equals("DC_SUBJECT_TABLE_ID", tableId)).collect(Collectors.toList());
    }

    public List<String> findAllDCTransferModelIds() {
        // Only models flagged belongsToDC count; their transfer ids equal their model ids unless a
        // different one was given.
        return getModels().stream().filter(SubjectModelSchemaBean::isBelongsToDC).map(SubjectModelSchemaBean::getTransferModelId).collect(Collectors.toList());
    }

    public List<String> findAllDCModelIds() {
        return getModels().stream().filter(SubjectModelSchemaBean::isBelongsToDC).map(SubjectModelSchemaBean::getModelId).collect(Collectors.toList());
    }

    public SubjectSchemaBean cloneAndRemoveDimensionEnum() {
        // Works on the result of clone() rather than on this object, and empties each field's data
        // on that result.
        SubjectSchemaBean subjectSchemaBean = this.clone();
        subjectSchemaBean.getModels().stream()
                .flatMap(model -> model.getTables().stream())
                .flatMap(table -> table.getFields().stream())
                .map(TableFieldDataBean::getFieldData)
                .forEach(fieldData -> {
                    // An empty list rather than null keeps callers of getData from needing a null
                    // check.
                    fieldData.setData(Collections.emptyList());
                });
        return subjectSchemaBean;
    }
}
