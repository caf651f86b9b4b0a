package com.solberix.perform;

/**
 * Host stand-in: the BI platform's PerformConstants, with only the members the plug-in calls.
 */
public class PerformConstants {
    /**
     * Keys of the values recorded with a performance record.
     */
    public enum DefaultKey {
        ANALYSIS_THEME_ID, CATEGORY_ID, COMPONENT_TYPE, QUERY_ID, SUB_CATEGORY, SUB_CATEGORY_ID, TABLE_NAMES, USER, USER_ID, WIDGET_ID
    }
}
