/*
 * Pairs a table id with its field data, an optional field type and field symbols; clone copies
 * symbols and data through their own clone methods, so fieldData must not be null.
 */
package com.solberix.plugin.ai.base.schema;

import com.fr.third.esotericsoftware.kryo.DefaultSerializer;
import com.fr.third.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

@Data
@NoArgsConstructor
@AllArgsConstructor
@DefaultSerializer(CompatibleFieldSerializer.class)
public class TableFieldDataBean {
    private String tableId;
    @Nullable
    private FieldType fieldType;
    private FieldSymbols fieldSymbols = new FieldSymbols();
    private TableFieldData fieldData;

    /**
     * Leaves fieldSymbols at its field initializer, a new FieldSymbols, rather than taking one as
     * an argument.
     */
    public TableFieldDataBean(String id, @Nullable FieldType currentFieldType, TableFieldData tableFieldData) {
        this.tableId = id;
        this.fieldType = currentFieldType;
        this.fieldData = tableFieldData;
    }

    @Override
    public TableFieldDataBean clone() {
        return new TableFieldDataBean(tableId, fieldType, fieldSymbols.clone(), fieldData.clone());
    }
}
