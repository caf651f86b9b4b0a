package com.solberix.common.api.cell.user.authority.structure;

/**
 * Host stand-in: the BI platform's Node, with only the members the plug-in calls.
 */
public interface Node {
    String getId();

    NodeType getType();
}
