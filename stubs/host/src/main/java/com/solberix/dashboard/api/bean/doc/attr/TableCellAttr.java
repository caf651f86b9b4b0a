package com.solberix.dashboard.api.bean.doc.attr;

/**
 * Host stand-in: the BI platform's TableCellAttr, with only the members the plug-in calls.
 */
public class TableCellAttr {
}
