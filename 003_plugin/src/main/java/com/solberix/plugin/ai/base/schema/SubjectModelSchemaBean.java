/*
 * Holds one model of a subject: its id, name, a flag for belonging to DC, a transfer id and its
 * tables. Each finder streams over every table's fields in list order and filters them, returning
 * all matches as a list or the first as an Optional. The two hand-written constructors set
 * transferModelId to modelId when it is null, and clone goes through one of them.
 */
package com.solberix.plugin.ai.base.schema;

import com.fr.stable.StringUtils;
import com.fr.third.esotericsoftware.kryo.DefaultSerializer;
import com.fr.third.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Kryo's CompatibleFieldSerializer writes fields with their names, so data saved before a field
 * was added or removed can still be read.
 */
@DefaultSerializer(CompatibleFieldSerializer.class)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubjectModelSchemaBean implements Cloneable {

    private String modelId;

    private String modelName;

    private boolean belongsToDC = false;

    // 转换后的模型id，未指定时与modelId相同
    private String transferModelId;

    private List<TableSchemaBean> tables;

    /**
     * belongsToDC keeps its default of false here; the Lombok all-args constructor has a different
     * parameter order and does not apply the null-to-modelId default.
     */
    public SubjectModelSchemaBean(String modelId, String modelName, List<TableSchemaBean> tables, String transferModelId) {
        this.modelId = modelId;
        this.modelName = modelName;
        this.tables = tables;
        this.transferModelId = transferModelId == null ? modelId : transferModelId;
    }

    public SubjectModelSchemaBean(String modelId, String modelName, boolean belongsToDC, List<TableSchemaBean> tables, String transferModelId) {
        this.modelId = modelId;
        this.modelName = modelName;
        this.belongsToDC = belongsToDC;
        this.tables = tables;
        this.transferModelId = transferModelId == null ? modelId : transferModelId;
    }

    /**
     * Walks every table's fields and keeps those whose type equals fieldType; gives an empty list
     * when nothing matches.
     */
    public List<TableFieldDataBean> findFields(FieldType fieldType) {
        return this.tables.stream()
                .flatMap(tableSchemaBean -> tableSchemaBean.getFields().stream())
                .filter(f -> Objects.equals(fieldType, f.getFieldType()))
                .collect(Collectors.toList());
    }

    /**
     * The table id is read from each field rather than from the table, and both it and the
     * original name must match, so several fields can come back.
     */
    public List<TableFieldDataBean> findField(String tableId, String fieldName) {
        return this.tables.stream()
                .flatMap(tableSchemaBean -> tableSchemaBean.getFields().stream())
                .filter(f -> Objects.equals(tableId, f.getTableId()) && Objects.equals(fieldName, f.getFieldData().getField().getName()))
                .collect(Collectors.toList());
    }

    /**
     * Filters tables by name first, so only fields of the named tables are compared against
     * fieldName.
     */
    public List<TableFieldDataBean> findFieldByTableNameAndFieldName(String tableName, String fieldName) {
        return this.tables.stream().filter(t -> StringUtils.equals(t.getTableName(), tableName)).flatMap(t -> t.getFields().stream()).filter(f -> StringUtils.equals(fieldName, f.getFieldData().getField().getName())).collect(Collectors.toList());
    }

    public List<TableFieldDataBean> findAllFields() {
        return this.tables.stream().flatMap(t -> t.getFields().stream()).collect(Collectors.toList());
    }

    public List<TableFieldDataBean> findFieldByFieldName(String fieldName) {
        return this.tables.stream()
                .flatMap(tableSchemaBean -> tableSchemaBean.getFields().stream())
                .filter(f -> Objects.equals(fieldName, f.getFieldData().getField().getName()))
                .collect(Collectors.toList());
    }

    /**
     * Matches on the transfer name, not the original name, and the first hit in table order and
     * then field order wins.
     */
    public Optional<TableFieldDataBean> findFirstFieldByTransferName(String transferName) {
        return this.tables.stream()
                .flatMap(tableSchemaBean -> tableSchemaBean.getFields().stream())
                .filter(f -> Objects.equals(transferName, f.getFieldData().getField().getTransferName()))
                .findFirst();
    }

    @Override
    protected SubjectModelSchemaBean clone() {
        // Each table is cloned into a new list, and going through the five-argument constructor
        // turns a null transferModelId into modelId in the copy.
        return new SubjectModelSchemaBean(modelId, modelName, belongsToDC, tables.stream().map(TableSchemaBean::clone).collect(Collectors.toList()), transferModelId);
    }

}
