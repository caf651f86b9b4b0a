package com.solberix.common.api.datasource.parameter.value.parser;

/**
 * Host stand-in: the BI platform's SingleDateSlotValue, with only the members the plug-in calls.
 */
public class SingleDateSlotValue {
}
