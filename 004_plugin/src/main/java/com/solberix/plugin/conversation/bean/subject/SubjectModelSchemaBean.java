/*
 * Describes one model inside a subject: its ID, name, a DC membership flag, a transfer model ID
 * and its tables. Its lookups flatten every table's fields into one list, so tables must be
 * non-null before they run. clone builds a copy through the all-args constructor.
 */
package com.solberix.plugin.conversation.bean.subject;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubjectModelSchemaBean implements Cloneable {
    private String modelId;
    private String modelName;
    private boolean belongsToDC = false;
    private String transferModelId;
    private List<TableSchemaBean> tables;

    /**
     * Both short constructors set transferModelId to modelId; only the Lombok all-args
     * constructor, which clone uses, accepts a separate value.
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
     * 根据字段类型查询对应的字段
     * @param fieldType 字段类型
     * @return 字段列表
     */
    public List<TableFieldDataBean> findFields(FieldType fieldType) {
        // Matches with Objects.equals, so a null fieldType selects fields whose type is null;
        // results keep table order, then field order.
        return tables.stream().flatMap(tableSchemaBean -> tableSchemaBean.getFields().stream()).filter(f -> Objects.equals(fieldType, f.getFieldType())).collect(Collectors.toList());
    }
    /**
     * 根据表ID和字段名查询对应的字段
     * @param tableId 表ID
     * @param fieldName 字段名
     * @return 字段列表
     */
    public List<TableFieldDataBean> findField(String tableId, String fieldName) {
        // Compares against each field's own tableId rather than the owning table's ID, and returns
        // every match, so equal names in several tables all appear.
        return tables.stream().flatMap(tableSchemaBean -> tableSchemaBean.getFields().stream())
                .filter(f -> Objects.equals(tableId, f.getTableId()) && Objects.equals(fieldName, f.getFieldData().getField().getName()))
                .collect(Collectors.toList());
    }

    public List<TableFieldDataBean> findAllFields() {
        return this.tables.stream().flatMap(t -> t.getFields().stream()).collect(Collectors.toList());
    }

    /**
     * Each table is cloned, and transferModelId is copied as is.
     */
    @Override
    protected SubjectModelSchemaBean clone() {
        return new SubjectModelSchemaBean(this.modelId, this.modelName, this.belongsToDC, this.transferModelId,
                this.tables.stream().map(TableSchemaBean::clone).collect(Collectors.toList()));
    }
}
