package com.solberix.common.api.vo.table.field;

/**
 * Host stand-in: the BI platform's FieldVO, with only the members the plug-in calls.
 */
public class FieldVO {
}
