/*
 * Describes one model inside a subject: its id and name, whether it belongs to DC, the model id it
 * currently depends on, and its tables. The find methods flatten every table's field list into one
 * stream and filter it, so results come in table order, then field order, and may hold matches
 * from several tables. tables must be set before any find or clone call, because each streams it
 * directly.
 */
package com.solberix.plugin.conversation.bean.subject;

import com.fr.third.esotericsoftware.kryo.DefaultSerializer;
import com.fr.third.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 业务包内的模型
 */
@DefaultSerializer(CompatibleFieldSerializer.class)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubjectModelSchemaBean implements Cloneable {
    /**
     * 模型id
     */
    private String modelId;

    /**
     * 模型名称
     */
    private String modelName;

    /**
     * 是否属于dc
     */
    private boolean belongsToDC = false;

    /**
     * 模型Id, 记录它正在依赖的模型id, 默认与模型id相同
     */
    private String transferModelId;

    /**
     * 表集
     */
    private List<TableSchemaBean> tables;

    /**
     * Starts transferModelId equal to modelId, so a model that depends on no other model refers to
     * itself; belongsToDC keeps its default false.
     */
    public SubjectModelSchemaBean(String modelId, String modelName, List<TableSchemaBean> tables) {
        this.modelId = modelId;
        this.modelName = modelName;
        this.tables = tables;
        this.transferModelId = modelId;
    }

    public SubjectModelSchemaBean(String modelId, String modelName, boolean belongsToDC, List<TableSchemaBean> tables) {
        this.modelId = modelId;
        this.modelName = modelName;
        this.belongsToDC = belongsToDC;
        this.tables = tables;
        this.transferModelId = modelId;
    }

    /**
     * Objects.equals lets a null fieldType select the fields whose type is null.
     */
    public List<TableFieldDataBean> findFields(FieldType fieldType) {
        return this.tables.stream().flatMap(tableSchemaBean -> tableSchemaBean.getFields().stream()).filter(f -> Objects.equals(fieldType, f.getFieldType())).collect(Collectors.toList());
    }

    /**
     * Compares the tableId stored on each field bean, not the id of the table that holds it, and
     * the field name must match as well.
     */
    public List<TableFieldDataBean> findField(String tableId, String fieldName) {
        return this.tables.stream().flatMap(tableSchemaBean -> tableSchemaBean.getFields().stream()).filter(f -> Objects.equals(tableId, f.getTableId()) && Objects.equals(fieldName, f.getFieldData().getField().getName())).collect(Collectors.toList());
    }

    public List<TableFieldDataBean> findAllFields() {
        return this.tables.stream().flatMap(t -> t.getFields().stream()).collect(Collectors.toList());
    }

    public List<TableFieldDataBean> findFieldByFieldName(String fieldName) {
        return this.tables.stream().flatMap(tableSchemaBean -> tableSchemaBean.getFields().stream()).filter(f -> Objects.equals(fieldName, f.getFieldData().getField().getName())).collect(Collectors.toList());
    }

    /**
     * Matches transferName rather than name and returns the earliest hit in table, then field,
     * order.
     */
    public Optional<TableFieldDataBean> findFirstFieldByTransferName(String transferName) {
        return this.tables.stream().flatMap(tableSchemaBean -> tableSchemaBean.getFields().stream()).filter(f -> Objects.equals(transferName, f.getFieldData().getField().getTransferName())).findFirst();
    }

    @Override
    protected SubjectModelSchemaBean clone() {
        // Each table is cloned, and transferModelId is copied as is.
        return new SubjectModelSchemaBean(modelId, modelName, belongsToDC, transferModelId, tables.stream().map(TableSchemaBean::clone).collect(Collectors.toList()));
    }
}
