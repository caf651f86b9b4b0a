package com.solberix.foundation.utils;

/**
 * Host stand-in: the BI platform's ServiceFieldIdUtils, with only the members the plug-in calls.
 */
public class ServiceFieldIdUtils {
    /**
     * A field id is the table name and the field name joined by the first underscore, e.g. table
     * "t1" and field "count-field-id" give "t1_count-field-id".
     */
    private static final String SEPARATOR = "_";

    public static String createFineFieldId(String tableName, String fieldName) {
        return tableName + SEPARATOR + fieldName;
    }

    /**
     * The part before the first underscore; an id without one is the table name itself.
     */
    public static String getFineTableNameFromFineFieldId(String fieldId) {
        if (fieldId == null) {
            return null;
        }
        int index = fieldId.indexOf(SEPARATOR);
        return index < 0 ? fieldId : fieldId.substring(0, index);
    }

    /**
     * The part after the first underscore; an id without one is the field name itself.
     */
    public static String getDecodeFieldNameFromFineFieldId(String fieldId) {
        if (fieldId == null) {
            return null;
        }
        int index = fieldId.indexOf(SEPARATOR);
        return index < 0 ? fieldId : fieldId.substring(index + 1);
    }
}
