package com.solberix.common.api.cell.user.authority.structure;

/**
 * Host stand-in: the BI platform's RowFilterResult, with only the members the plug-in calls.
 */
public class RowFilterResult {
}
