package com.solberix.dashboard.utils;

/**
 * Host stand-in: the BI platform's MeasureUtils, with only the members the plug-in calls.
 */
public class MeasureUtils {

    private static final String COUNT_FIELD_SUFFIX = "count-field-id";
    private static final String TARGET_NAME_FIELD_SUFFIX = "target-name-field-id";

    /**
     * A record-count field in the table-prefixed form "<tableId>_count-field-id".
     */
    public static boolean isNewCountField(String fieldId) {
        return fieldId != null && fieldId.endsWith("_" + COUNT_FIELD_SUFFIX);
    }

    /**
     * The metric-name field in the engine-prefixed form "<engine>_target-name-field-id".
     */
    public static boolean isNewTargetName(String fieldId) {
        return fieldId != null && fieldId.endsWith("_" + TARGET_NAME_FIELD_SUFFIX);
    }

    /**
     * The metric-name field in either form, prefixed or not.
     */
    public static boolean isTargetNameField(String fieldId) {
        return fieldId != null && fieldId.endsWith(TARGET_NAME_FIELD_SUFFIX);
    }
}
