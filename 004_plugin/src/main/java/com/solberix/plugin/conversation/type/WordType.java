/*
 * Categories a word can take, such as table name, dimension, metric, date range, number, operator,
 * or several unknown-word kinds.
 */
package com.solberix.plugin.conversation.type;

public enum WordType {
    TABLE_NAME,
    DIMENSION,
    METRIC,
    DIMENSION_ENUM,
    DATE_RANGE,
    DATE_DIMENSION,
    TIMEUNIT,
    NUMBER,
    AGGREGATE_TYPE,
    SWIFT_COMPUTE_TYPE,
    OPERATOR,
    UNK,
    UNK_NOUN,
    UNK_VERB,
    ORIGIN,
    SLANG,
    PARAMETER,
    STRING_FUNCTION_VALUE,
    VIS,
    METRIC_VALUE,
    DIMENSION_VALUE;
}
