package com.fr.decision.authority.base.constant.type.operation;

/**
 * Host stand-in: the BI platform's OperationType, with only the members the plug-in calls.
 */
public class OperationType {
}
