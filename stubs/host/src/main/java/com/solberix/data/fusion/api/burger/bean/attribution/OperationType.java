package com.solberix.data.fusion.api.burger.bean.attribution;

/**
 * Host stand-in: the BI platform's OperationType, with only the members the plug-in calls.
 */
public enum OperationType {
    ADD,
    SUBTRACT,
    MULTIPLY,
    DIVIDE
}
