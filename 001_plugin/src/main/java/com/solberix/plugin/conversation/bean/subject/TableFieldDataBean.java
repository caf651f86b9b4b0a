/*
 * Binds a field's data to the id of its table, an optional field type and its FieldSymbols. clone
 * copies the symbols and field data, so cloned subject schemas do not share them.
 */
package com.solberix.plugin.conversation.bean.subject;

import com.fr.third.esotericsoftware.kryo.DefaultSerializer;
import com.fr.third.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@DefaultSerializer(CompatibleFieldSerializer.class)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TableFieldDataBean {
    /**
     * 表id
     */
    private String tableId;
    /**
     * 字段类型
     */
    @Nullable
    private FieldType fieldType;
    /**
     * 字段性质
     */
    private FieldSymbols fieldSymbols = new FieldSymbols();
    /**
     * 字段信息
     */
    private TableFieldData fieldData;

    /**
     * fieldSymbols is not a parameter here and keeps its initializer value, a new FieldSymbols.
     */
    public TableFieldDataBean(String tableId, @Nullable FieldType fieldType, TableFieldData fieldData) {
        this.tableId = tableId;
        this.fieldType = fieldType;
        this.fieldData = fieldData;
    }

    @Override
    public TableFieldDataBean clone() {
        // Both fieldSymbols and fieldData must be non-null, since each is cloned directly.
        return new TableFieldDataBean(tableId, fieldType, fieldSymbols.clone(), fieldData.clone());
    }
}
