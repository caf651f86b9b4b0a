/*
 * Fixed ids, names, a temporary-subject prefix, node type labels and a chat mode value for the
 * data-center subject and its table.
 */
package com.solberix.plugin.conversation.constants;

public class DCConstants {

    public static final String DC_SUBJECT_ID = "QA_DATA_CENTER_SUBJECT_ID";

    public static final String DC_SUBJECT_NAME = "QA_DATA_CENTER_SUBJECT";

    public static final String DC_EXCEL_TABLE_NAME = "指标维度";

    /**
     * Prefix for temporary subjects, so such a name looks like QA_TEMP_ followed by further text.
     */
    public static final String DC_TEMP_SUBJECT_PREFIX = "QA_TEMP_";

    public static final String DC_NODE_TYPE_METRIC = "Metric";

    public static final String DC_NODE_TYPE_DIMENSION = "Dimension";

    public static final String DC_NODE_TYPE_PACKAGE = "Package";

    public static final String DC_CHAT_MODE = "public";

    public static final String DC_SUBJECT_TABLE_ID = "DC_SUBJECT_TABLE_ID";

    public static final String DC_SUBJECT_TABLE_NAME = "DC_SUBJECT_TABLE";
}
