/*
 * Holds one subject's schema as a tree of models, their tables and those tables' fields, and
 * answers lookups over that tree. Most lookups walk models, then tables, then fields, and return
 * the first match as an Optional, or an empty list when nothing matches. The transfer-related
 * methods split models by needsModelIdTransfer into those whose table ids are listed directly and
 * those reported by model id. The clone methods build a new bean over cloned models, and
 * cloneAndRemoveDimensionEnum clears each field's data on such a copy.
 */
package com.solberix.plugin.ai.base.schema;

import com.fr.stable.StringUtils;
import com.fr.third.esotericsoftware.kryo.DefaultSerializer;
import com.fr.third.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;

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

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.NotNull;

/**
 * Kryo's CompatibleFieldSerializer lets stored instances be read after fields are added or
 * removed. Lombok supplies accessors, equals/hashCode and both constructors, and the all-args
 * constructor takes the fields in declaration order, which clone relies on.
 */
@DefaultSerializer(CompatibleFieldSerializer.class)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubjectSchemaBean implements Cloneable{
    private String subjectId;
    private String subjectName;
    private String subjectDesc;
    /**
     * Every method reads this list without a null check, so it must be set, possibly empty, before
     * any lookup runs.
     */
    private List<SubjectModelSchemaBean> models;

    /**
     * Result order is model order, then table order, then field order, and duplicates across
     * tables are kept, so it gives the same list as findAllFieldDataBeans.
     */
    public List<TableFieldDataBean> transferAllTableFieldDataBeans() {
        return getModels().stream()
                .flatMap((m)->m.getTables().stream())
                .flatMap((t)->t.getFields().stream())
                .collect(Collectors.toList());
    }

    /**
     * Returns a model owning a table with this id; findAny gives no promise about which model is
     * returned when several contain such a table.
     */
    public Optional<SubjectModelSchemaBean> findModelByTableId(String tableId) {
        return getModels().stream()
                .filter(m-> m.getTables().stream().map(TableSchemaBean::getTableId).anyMatch(t -> StringUtils.equals(t, tableId)))
                .findAny();
    }

    public Optional<TableSchemaBean> findTableByTableId(String tableId) {
        return getModels().stream()
                .flatMap((m) -> m.getTables().stream())
                .filter((t)->StringUtils.equals(t.getTableId(),tableId))
                .findAny();
    }

    /**
     * Collects every table with the reserved id public_fields from all models into a list, so
     * callers see all of them rather than one.
     */
    public List<TableSchemaBean> findPublicFieldsTable() {
        return getModels().stream()
                .flatMap((m) -> m.getTables().stream())
                .filter((t)->StringUtils.equals(t.getTableId(),"public_fields"))
                .collect(Collectors.toList());
    }

    public Optional<TableSchemaBean> findTableByTableName(String tableName) {
        return getModels().stream()
                .flatMap((m) -> m.getTables().stream())
                .filter((t)->StringUtils.equals(t.getTableName(),tableName))
                .findAny();
    }

    /**
     * Delegates per-table matching to findFieldById and returns the first hit in model-then-table
     * order, stopping at once.
     */
    public Optional<TableFieldDataBean> findFieldDataBeanByFieldId(String fieldId) {
        for (SubjectModelSchemaBean model : getModels()) {
            for (TableSchemaBean table : model.getTables()) {
                final Optional<TableFieldDataBean> tableFieldDataBean = table.findFieldById(fieldId);
                if (tableFieldDataBean.isPresent()) {
                    return tableFieldDataBean;
                }
            }
        }
        return Optional.empty();
    }
    /**
     * Like findFieldDataBeanByFieldId but skips models whose id differs; if several models share
     * the id, later ones are still searched until a field is found.
     */
    public Optional<TableFieldDataBean> findFieldDataBeanByModelIdAndFieldId(String modelId,String fieldId){
        for (SubjectModelSchemaBean model : getModels()) {
            if (StringUtils.equals(model.getModelId(),modelId)){
                for (TableSchemaBean table : model.getTables()) {
                    final Optional<TableFieldDataBean> tableFieldDataBean = table.findFieldById(fieldId);
                    if (tableFieldDataBean.isPresent()) {
                        return tableFieldDataBean;
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * A model id may hold several ids joined by commas, so "m1,m2" matches a request for "m2".
     * Only the first matching model is used: its tables whose table id equals the requested id
     * supply the fields, and if none do, the result is empty without trying later models.
     */
    public List<TableFieldDataBean> findFieldDataBeansByModelId(String modelId) {
        for (SubjectModelSchemaBean model : getModels()) {
            if (Arrays.stream(model.getModelId().split(","))
                    .anyMatch(modelIds -> StringUtils.equals(modelIds, modelId))) {
                return model.getTables().stream()
                        .filter((u) -> StringUtils.equals(u.getTableId(), modelId))
                        .flatMap((t) -> t.getFields().stream()).collect(Collectors.toList());
            }
        }
        return Collections.emptyList();
    }

    /**
     * Returns every field of the model that owns the table, not just that table's fields, and an
     * empty list when no model has the table.
     */
    public List<TableFieldDataBean> findModelFieldsByTableId(String tableId) {
        return findModelByTableId(tableId).map(this::findAllFields).orElse(Collections.emptyList());
    }

    private List<TableFieldDataBean> findAllFields(SubjectModelSchemaBean m) {
        return m.getTables().stream().flatMap((t) -> t.getFields().stream()).collect(Collectors.toList());
    }

    /**
     * Compares against the field's name, not its transfer name, and returns the first match in
     * model, table, field order.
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
    public Optional<TableFieldDataBean> findFieldDataBeanByTableIdAndFieldName(String tableId, String fieldName) {
        for (SubjectModelSchemaBean model : getModels()) {
            for (TableSchemaBean table : model.getTables()) {
                if(StringUtils.equals(table.getTableId(), tableId)){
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
     * Matches on the transfer name inside the given table only; a table id shared by several
     * tables means each is searched in order until a field matches.
     */
    public Optional<TableFieldDataBean> findFieldDataBeanByTableIdAndTransferName(String tableId, String transferName) {
        for (SubjectModelSchemaBean model : getModels()) {
            for (TableSchemaBean table : model.getTables()) {
                if(StringUtils.equals(table.getTableId(), tableId)){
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
    /**
     * Maps a transfer name back to the field name within the table, so a field named y with
     * transfer name x turns x into y. When no field matches, the transfer name itself comes back
     * unchanged.
     */
    public String findOriginName(String tableId, String transferName) {
        return findFieldDataBeanByTableIdAndTransferName(tableId,transferName).map(f -> f.getFieldData().getField().getName()).orElse(transferName);
    }

    public Optional<TableFieldDataBean> findFieldDataBeanByTableNameAndFieldName(String tableName, String fieldName) {
        for (SubjectModelSchemaBean model : getModels()) {
            for (TableSchemaBean table : model.getTables()) {
                if(StringUtils.equals(table.getTableName(), tableName)){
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
    public Optional<String> locateFieldInModel(Collection<String> fieldIds) {
        // modelId -> fieldIds
        Map<String, Set<String>> modelFeildMap = new HashMap<>();
        // Builds a map from model id to the set of that model's field ids; a later model with the
        // same id replaces the earlier entry.
        for (SubjectModelSchemaBean model : models) {
            final Set<String> fields = model.getTables()
                    .stream()
                    .flatMap(t -> t.getFields().stream()
                            .map(f -> f.getFieldData().getField().getId()))
                    .collect(Collectors.toSet());
            modelFeildMap.put(model.getModelId(), fields);
        }
        // When several models qualify, which id comes back follows HashMap iteration order, not
        // the order of models; an empty input always yields empty.
        return modelFeildMap.entrySet()
                .stream()
                .filter(entry -> {
                    // A fresh copy of the input is made per entry because retainAll mutates it; a
                    // non-empty intersection means the model holds at least one requested field.
                    final HashSet<String> filedSet = new HashSet<>(fieldIds);
                    // 获取交集
                    filedSet.retainAll(entry.getValue());
                    return !filedSet.isEmpty();
                })
                .findFirst()
                .map(Map.Entry::getKey);
    }

    @NotNull
    public List<TableFieldDataBean> findAllFieldDataBeans() {
        return getModels().stream()
                .flatMap((m) -> m.getTables().stream())
                .flatMap((t) -> t.getFields().stream())
                .collect(Collectors.toList());
    }

    /**
     * Returns the table containing the first field whose id matches, in model, table, field order.
     */
    public Optional<TableSchemaBean> findTableByFieldId(String fieldId) {
        for (SubjectModelSchemaBean model : getModels()) {
            for (TableSchemaBean table : model.getTables()) {
                for (TableFieldDataBean field : table.getFields()) {
                    if(StringUtils.equals(field.getFieldData().getField().getId(),fieldId)){
                        return Optional.of(table);
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Despite its parameter name, this matches the field's transfer name, not its name.
     */
    public Optional<TableSchemaBean> findTableByFieldName(String fieldName) {
        for (SubjectModelSchemaBean model : getModels()) {
            for (TableSchemaBean table : model.getTables()) {
                for (TableFieldDataBean field : table.getFields()) {
                    if(StringUtils.equals(field.getFieldData().getField().getTransferName(),fieldName)){
                        return Optional.of(table);
                    }
                }
            }
        }
        return Optional.empty();
    }

    public List<TableSchemaBean> findAllTables() {
        return getModels().stream()
                .flatMap((m) -> m.getTables().stream())
                .collect(Collectors.toList());
    }

    /**
     * Keeps the id, name and description references and builds a new list from each model's own
     * clone, so adding or removing models on the copy leaves this list untouched.
     */
    @Override
    public SubjectSchemaBean clone(){
        return new SubjectSchemaBean(
                getSubjectId(),
                getSubjectName(),
                getSubjectDesc(),
                getModels().stream().map(SubjectModelSchemaBean::clone).collect(Collectors.toList())
        );
    }

    /**
     * Leaves out tables of models that need id transfer and tables with id public_fields; the
     * transfer models are reported by the two methods below instead.
     */
    public List<String> findAllTableIds() {
        return getModels().stream()
                .filter(model->!model.needsModelIdTransfer())
                .flatMap((model)->model.getTables().stream())
                .map(TableSchemaBean::getTableId)
                .filter(tableId -> !StringUtils.equals("public_fields",tableId))
                .collect(Collectors.toList());
    }

    /**
     * Filters the same models in the same order as findAllTransferModelSourceIds, so index i here
     * pairs with index i there, giving the transfer id for that source id.
     */
    public List<String> findAllTransferModelIds() {
        return getModels().stream()
                .filter(SubjectModelSchemaBean::needsModelIdTransfer)
                .map(SubjectModelSchemaBean::getTransferModelId)
                .collect(Collectors.toList());
    }

    /**
     * Returns the models' own ids for the models that need transfer, the counterpart of
     * findAllTransferModelIds.
     */
    public List<String> findAllTransferModelSourceIds() {
        return getModels().stream()
                .filter(SubjectModelSchemaBean::needsModelIdTransfer)
                .map(SubjectModelSchemaBean::getModelId)
                .collect(Collectors.toList());
    }

    /**
     * Empty when no model owns the table or when the owning model needs no transfer.
     */
    public Optional<String> findTransferModelIdByTableId(String tableId) {
        return findModelByTableId(tableId)
                .filter(SubjectModelSchemaBean::needsModelIdTransfer)
                .map(SubjectModelSchemaBean::getTransferModelId);
    }

    /**
     * Kept as an alias that returns exactly what findAllTransferModelIds returns.
     */
    @Deprecated
    public List<String> findAllDCTransferModelIds() {
        return findAllTransferModelIds();
    }

    /**
     * Kept as an alias that returns exactly what findAllTransferModelSourceIds returns.
     */
    @Deprecated
    public List<String> findAllDCModelIds() {
        return findAllTransferModelSourceIds();
    }

    /**
     * Clones first and clears data only through the clone's models; each field's data becomes
     * Collections.emptyList(), which is immutable, so later code must replace that list rather
     * than add to it.
     */
    public SubjectSchemaBean cloneAndRemoveDimensionEnum() {
        final SubjectSchemaBean subjectSchemaBean = this.clone();
        subjectSchemaBean.getModels().stream().flatMap((model)->model.getTables().stream())
                .flatMap((table)->table.getFields().stream())
                .map(TableFieldDataBean::getFieldData)
                .forEach((fieldData)->fieldData.setData(Collections.emptyList()));
        return subjectSchemaBean;
    }
}
