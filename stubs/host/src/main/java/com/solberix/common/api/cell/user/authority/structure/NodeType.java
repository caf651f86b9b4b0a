package com.solberix.common.api.cell.user.authority.structure;

/**
 * Host stand-in: the BI platform's NodeType, with only the members the plug-in calls.
 */
public enum NodeType {
    PACK,
    SUBJECT,
    POINT
}
