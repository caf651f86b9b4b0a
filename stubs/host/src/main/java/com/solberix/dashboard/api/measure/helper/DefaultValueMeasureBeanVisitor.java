package com.solberix.dashboard.api.measure.helper;

/**
 * Host stand-in: the BI platform's DefaultValueMeasureBeanVisitor, with only the members the plug-in calls.
 */
public class DefaultValueMeasureBeanVisitor<T> {
}
