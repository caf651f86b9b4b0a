/*
 * Represents a subject (business package) as a tree of models, their tables and each table's
 * fields, and answers lookups over that tree. The loop-based lookups walk models in list order,
 * then tables, then fields, and return the first hit, so the earliest position wins when ids or
 * names repeat. clone deep-copies through each model's clone. cloneAndRemoveDimensionEnum builds
 * on clone to give a copy whose fields carry no data values.
 */
package com.solberix.plugin.conversation.bean.subject;

import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.fr.stable.StringUtils;
import com.fr.third.esotericsoftware.kryo.DefaultSerializer;
import com.fr.third.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.NotNull;

/**
 * Lombok supplies accessors and a constructor taking subjectId, subjectName, subjectDesc and
 * models in that order, which clone relies on.
 */
@DefaultSerializer(CompatibleFieldSerializer.class)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubjectSchemaBean implements Cloneable {
    /**
     * 业务包id
     */
    private String subjectId;

    /**
     * 业务包名称
     */
    private String subjectName;

    /**
     * 业务是干什么的, 描述
     */
    private String subjectDesc;

    /**
     * 选择的模型列表
     */
    private List<SubjectModelSchemaBean> models;


    /**
     * Gives the same flattened list as findAllFieldDataBeans: every field of every table of every
     * model, in model, table and field order.
     */
    public List<TableFieldDataBean> transferAllTableFieldDataBeans() {
        return getModels().stream()
                .flatMap(m -> m.getTables().stream())
                .flatMap(t -> t.getFields().stream())
                .collect(Collectors.toList());
    }

    /**
     * Uses findAny, so if several models contain a table with this id the code does not fix which
     * one is returned.
     */
    public Optional<SubjectModelSchemaBean> findModelByTableId(String tableId) {
        return getModels().stream()
                .filter(m -> m.getTables().stream().map(TableSchemaBean::getTableId).anyMatch(t -> StringUtils.equals(t, tableId)))
                .findAny();
    }

    public Optional<TableSchemaBean> findTableByTableId(String tableId) {
        return getModels().stream()
                .flatMap(m -> m.getTables().stream())
                .filter(t -> StringUtils.equals(t.getTableId(), tableId))
                .findAny();
    }

    /**
     * public_fields is a fixed table id, not a real table; every table with that id across all
     * models is returned, possibly none.
     */
    public List<TableSchemaBean> findPublicFieldsTable() {
        return getModels().stream()
                .flatMap(m -> m.getTables().stream()).filter(t -> StringUtils.equals(t.getTableId(), "public_fields"))
                .collect(Collectors.toList());
    }

    public Optional<TableSchemaBean> findTableByTableName(String tableName) {
        return getModels().stream()
                .flatMap(m -> m.getTables().stream())
                .filter(t -> StringUtils.equals(t.getTableName(), tableName))
                .findAny();
    }

    /**
     * Delegates the per-table match to TableSchemaBean.findFieldById and returns at the first
     * table that yields a field.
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
     * Only models whose id equals modelId are searched; if several share that id, they are
     * searched in list order until a field is found.
     */
    public Optional<TableFieldDataBean> findFieldDataBeanByModelIdAndFieldId(String modelId, String fieldId) {
        for (SubjectModelSchemaBean model : getModels()) {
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

    /**
     * Compares the field's name, whereas findTableByFieldName compares transferName.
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
     * Maps each model id to the set of field ids in that model, then returns the id of a model
     * sharing at least one id with fieldIds. Example: fieldIds {a, b} against model m1 holding {b,
     * c} leaves {b}, so m1 is returned, while an empty fieldIds yields empty. Since a HashMap
     * holds the entries, several matching models are tried in hash order, not list order, and a
     * repeated model id keeps only the last model's fields.
     */
    public Optional<String> locateFieldInModel(Collection<String> fieldIds) {
        Map<String, Set<String>> modelFieldMap = new HashMap<>();
        for (SubjectModelSchemaBean model : models) {
            Set<String> fields = model.getTables().stream()
                    .flatMap(t -> t.getFields().stream().map(f -> f.getFieldData().getField().getId()))
                    .collect(Collectors.toSet());
            modelFieldMap.put(model.getModelId(), fields);
        }
        return modelFieldMap.entrySet().stream()
                .filter(entry -> {
                    // A fresh copy per entry is needed because retainAll shrinks the set in place.
                    HashSet<String> filedSet = new HashSet<>(fieldIds);
                    filedSet.retainAll(entry.getValue());
                    return !filedSet.isEmpty();
                }).findFirst()
                .map(Map.Entry::getKey);
    }

    @NotNull
    public List<TableFieldDataBean> findAllFieldDataBeans() {
        return getModels().stream()
                .flatMap(m -> m.getTables().stream())
                .flatMap(t -> t.getFields().stream())
                .collect(Collectors.toList());
    }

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
     * Despite the parameter name, the comparison is against transferName.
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

    public List<TableSchemaBean> findAllTables() {
        return getModels().stream()
                .flatMap(m -> m.getTables().stream())
                .collect(Collectors.toList());
    }

    @Override
    public SubjectSchemaBean clone() {
        return new SubjectSchemaBean(getSubjectId(), getSubjectName(), getSubjectDesc(), getModels().stream().map(SubjectModelSchemaBean::clone).collect(Collectors.toList()));
    }

    /**
     * A DC subject short-circuits to an empty list without looking at its tables.
     */
    public List<String> findAllTableIds() {
        if (ConversationSubjectUtil.isDCSubjectId(this.subjectId)) {
            return Collections.emptyList();
        }

        return findAllTables().stream()
            .map(TableSchemaBean::getTableId)
            // 过滤非真表和dc表
            .filter(tableId -> !StringUtils.equals("public_fields", tableId)
                    && !StringUtils.equals("DC_SUBJECT_TABLE_ID", tableId))
            .collect(Collectors.toList());
    }

    /**
     * Keeps only models flagged belongsToDC and returns their transferModelId, which equals
     * modelId unless it was changed after construction.
     */
    public List<String> findAllModelIds() {
        return getModels().stream()
                .filter(SubjectModelSchemaBean::isBelongsToDC)
                .map(SubjectModelSchemaBean::getTransferModelId)
                .collect(Collectors.toList());
    }

    public SubjectSchemaBean cloneAndRemoveDimensionEnum() {
        SubjectSchemaBean subjectSchemaBean = clone();
        // Each field of the clone gets an empty data list; the original keeps its enum values.
        subjectSchemaBean.getModels()
                .stream()
                .flatMap(model -> model.getTables().stream())
                .flatMap(table -> table.getFields().stream())
                .map(TableFieldDataBean::getFieldData)
                .forEach(fieldData -> fieldData.setData(Collections.emptyList()));
        // setData replaces the list reference rather than clearing it, so a list object held
        // elsewhere keeps its contents.
        return subjectSchemaBean;
    }
}
