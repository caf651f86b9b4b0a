package com.solberix.expression.api.function;

/**
 * Host stand-in: the BI platform's AggregateFunction, with only the members the plug-in calls.
 */
public enum AggregateFunction {
    MAX, MIN, SUM, AVG, MEDIAN, STDDEV, VARIANCE
}
