package com.solberix.common.api.vo.table;

/**
 * Host stand-in: the BI platform's TableFieldsVO, with only the members the plug-in calls.
 */
public class TableFieldsVO {
}
