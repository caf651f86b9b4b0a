/*
 * Bean that pairs a table id with an optional field type, the field's data, and a field-symbols
 * holder that starts out as an empty instance.
 */
package com.solberix.plugin.conversation.bean.subject;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TableFieldDataBean {

    private String tableId;
    @Nullable
    private FieldType fieldType;
    private FieldSymbols fieldSymbols = new FieldSymbols();
    private TableFieldData fieldData;

    /**
     * Leaves fieldSymbols at its initializer value, so objects built here always hold a fresh
     * FieldSymbols rather than null.
     */
    public TableFieldDataBean(String tableId, @Nullable FieldType fieldType, TableFieldData fieldData) {
        this.tableId = tableId;
        this.fieldType = fieldType;
        this.fieldData = fieldData;
    }
}
