package com.solberix.common.api.vo.table;

/**
 * Host stand-in: the BI platform's TableFullConfigVO, with only the members the plug-in calls.
 */
public class TableFullConfigVO {
}
