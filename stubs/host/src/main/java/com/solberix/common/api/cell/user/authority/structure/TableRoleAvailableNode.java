package com.solberix.common.api.cell.user.authority.structure;

/**
 * Host stand-in: the BI platform's TableRoleAvailableNode, with only the members the plug-in calls.
 */
public class TableRoleAvailableNode {
}
