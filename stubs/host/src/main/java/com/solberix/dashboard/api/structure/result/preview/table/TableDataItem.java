package com.solberix.dashboard.api.structure.result.preview.table;

/**
 * Host stand-in: the BI platform's TableDataItem, with only the members the plug-in calls.
 */
public class TableDataItem {
}
