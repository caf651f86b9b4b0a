/*
 * Carries a table as column names, column type names, and rows, where each row is a list of
 * values. The class has only accessors and value-based equals, hashCode and toString. Those three
 * methods cover the three fields in declaration order, and each treats a null list as a value of
 * its own. The lists are kept by reference, so changing one after storing it also changes this
 * object's equality and hash.
 */
package com.solberix.plugin.chat.dashboard.connector.transcript;

import java.util.List;

public class FieldTranscript {
    private List<String> fieldNames;

    private List<String> fieldTypes;

    /**
     * 行数据
     */
    private List<List<Object>> rowData;

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public List<String> getFieldTypes() {
        return fieldTypes;
    }

    public List<List<Object>> getRowData() {
        return rowData;
    }

    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public void setFieldTypes(List<String> fieldTypes) {
        this.fieldTypes = fieldTypes;
    }

    public void setRowData(List<List<Object>> rowData) {
        this.rowData = rowData;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FieldTranscript)) {
            return false;
        }
        FieldTranscript other = (FieldTranscript) o;
        if (!other.canEqual(this)) {
            return false;
        }
        Object this$fieldNames = this.getFieldNames();
        Object other$fieldNames = other.getFieldNames();
        if (this$fieldNames == null ? other$fieldNames != null : !this$fieldNames.equals(other$fieldNames)) {
            return false;
        }
        Object this$fieldTypes = this.getFieldTypes();
        Object other$fieldTypes = other.getFieldTypes();
        if (this$fieldTypes == null ? other$fieldTypes != null : !this$fieldTypes.equals(other$fieldTypes)) {
            return false;
        }
        Object this$rowData = this.getRowData();
        Object other$rowData = other.getRowData();
        // Rows are compared with nested List.equals, so rows must match in order and each cell
        // must be equal by its own equals. For example, an Integer 1 and a Long 1 are not equal.
        if (this$rowData == null ? other$rowData != null : !this$rowData.equals(other$rowData)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof FieldTranscript;
    }

    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $fieldNames = this.getFieldNames();
        // With all three fields null the hash goes 1, 102, 6061, 357642.
        result = result * PRIME + ($fieldNames == null ? 43 : $fieldNames.hashCode());
        Object $fieldTypes = this.getFieldTypes();
        result = result * PRIME + ($fieldTypes == null ? 43 : $fieldTypes.hashCode());
        Object $rowData = this.getRowData();
        result = result * PRIME + ($rowData == null ? 43 : $rowData.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "FieldTranscript(fieldNames=" + this.getFieldNames() + ", fieldTypes=" + this.getFieldTypes() + ", rowData=" + this.getRowData() + ")";
    }
}
