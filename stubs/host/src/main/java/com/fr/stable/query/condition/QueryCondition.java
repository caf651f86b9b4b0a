package com.fr.stable.query.condition;

/**
 * Host stand-in: the BI platform's QueryCondition, with only the members the plug-in calls.
 */
public class QueryCondition {
}
