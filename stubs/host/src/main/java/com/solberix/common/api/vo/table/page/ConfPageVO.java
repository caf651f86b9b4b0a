package com.solberix.common.api.vo.table.page;

/**
 * Host stand-in: the BI platform's ConfPageVO, with only the members the plug-in calls.
 */
public class ConfPageVO {
}
