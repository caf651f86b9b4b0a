package com.fr.stable.query.condition.impl;

/**
 * Host stand-in: the BI platform's QueryConditionImpl, with only the members the plug-in calls.
 */
public class QueryConditionImpl {
}
