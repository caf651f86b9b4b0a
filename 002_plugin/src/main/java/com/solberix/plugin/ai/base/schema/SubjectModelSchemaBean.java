/*
 * Holds one subject model's schema: its id, name, a flag saying the model id needs transfer, the
 * transfer model id and its tables. Lombok generates accessors, equals/hashCode and the no-arg and
 * all-field constructors, and Kryo serializes it with CompatibleFieldSerializer. Every find method
 * flattens all tables' fields and filters them, so tables and each table's field list must be
 * non-null first.
 */
package com.solberix.plugin.ai.base.schema;

import com.fr.stable.StringUtils;
import com.fr.third.esotericsoftware.kryo.DefaultSerializer;
import com.fr.third.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode()
@DefaultSerializer(CompatibleFieldSerializer.class)
public class SubjectModelSchemaBean implements Cloneable{

    private String modelId;

    private String modelName;

    /**
     * Read and written both through the deprecated accessors and through
     * needsModelIdTransfer/setModelIdTransferRequired, which act on this same field.
     */
    @Deprecated
    private boolean belongsToDC = false;

    /**
     * 中间模型id
     */
    private String transferModelId;

    private List<TableSchemaBean> tables;

    public SubjectModelSchemaBean(String modelId, String modelName, List<TableSchemaBean> tables, String transferModelId) {
        this.modelId = modelId;
        this.modelName = modelName;
        this.tables = tables;
        // A null transferModelId falls back to modelId: ("m1", name, tables, null) stores "m1".
        // The Lombok constructors apply no such default.
        this.transferModelId = transferModelId != null ? transferModelId : modelId;
    }


    public SubjectModelSchemaBean(String modelId, String modelName, boolean modelIdTransferRequired, List<TableSchemaBean> tables,String transferModelId) {
        this.modelId = modelId;
        this.modelName = modelName;
        this.belongsToDC=modelIdTransferRequired;
        this.tables = tables;
        this.transferModelId = transferModelId != null ? transferModelId : modelId;
    }

    /**
     * Same value as isBelongsToDC; the two getters never differ.
     */
    public boolean needsModelIdTransfer() {
        return belongsToDC;
    }

    public void setModelIdTransferRequired(boolean modelIdTransferRequired){
        belongsToDC=modelIdTransferRequired;
    }

    @Deprecated
    public boolean isBelongsToDC(){
        return belongsToDC;
    }
    @Deprecated
    public void setBelongsToDC(boolean belongsToDC){
        this.belongsToDC=belongsToDC;
    }

    public List<TableFieldDataBean> findFields(FieldType fieldType) {
        // Objects.equals makes a null fieldType match fields whose type is null.
        return tables.stream().flatMap(tableSchemaBean -> tableSchemaBean.getFields().stream())
                .filter(f -> Objects.equals(fieldType, f.getFieldType()))
                .collect(Collectors.toList());
    }

    public List<TableFieldDataBean> findField(String tableId, String fieldName){
        // Matches on each field's own tableId, not on the table bean that holds it. It
        // dereferences fieldData and field, which must be non-null.
        return tables.stream()
                .flatMap(tableSchemaBean -> tableSchemaBean.getFields().stream())
                .filter(f -> Objects.equals(tableId, f.getTableId())
                        && Objects.equals(fieldName, f.getFieldData().getField().getName()))
                .collect(Collectors.toList());
    }

    public List<TableFieldDataBean> findFieldByTableNameAndFieldName(String tableName,String fieldName){
        // Tables are filtered by name before their fields, so fields from several tables with the
        // same name can all be returned.
        return tables.stream()
                .filter(t->StringUtils.equals(t.getTableName(),tableName))
                .flatMap(t->t.getFields().stream())
                .filter(f -> StringUtils.equals(fieldName, f.getFieldData().getField().getName()))
                .collect(Collectors.toList());
    }

    public List<TableFieldDataBean> findAllFields(){
        return tables.stream()
                .flatMap(t->t.getFields().stream())
                .collect(Collectors.toList());
    }

    public List<TableFieldDataBean> findFieldByFieldName(String fieldName){
        return tables.stream()
                .flatMap(tableSchemaBean -> tableSchemaBean.getFields().stream())
                .filter(f -> Objects.equals(fieldName, f.getFieldData().getField().getName()))
                .collect(Collectors.toList());
    }

    public Optional<TableFieldDataBean> findFirstFieldByTransferName(String transferName){
        // Returns the first match in table order and then field order, or empty when none matches.
        return tables.stream()
                .flatMap(tableSchemaBean -> tableSchemaBean.getFields().stream())
                .filter(f -> Objects.equals(transferName, f.getFieldData().getField().getTransferName()))
                .findFirst();
    }

    @Override
    protected SubjectModelSchemaBean clone() {
        // The table list is rebuilt with TableSchemaBean::clone while the string fields are
        // shared. Passing through the five-argument constructor turns a null transferModelId into
        // modelId in the copy.
        return new SubjectModelSchemaBean(modelId,modelName,belongsToDC,tables.stream().map(TableSchemaBean::clone).collect(Collectors.toList()),transferModelId);
    }
}
