/*
 * Comparison operators that a UnaryFilter applies to its column, grouped by value kind.
 */
package com.solberix.plugin.conversation.model.bi.basic.filter;

public enum FilterType {
    //数字，字符，日期类型通用
    EQUAL, NOT_EQUAL,
    //数字，日期
    GREATER, GREATER_EQUAL,
    //字符
    START_WITH, END_WITH, NOT_START_WITH, NOT_END_WITH, CONTAIN, NOT_CONTAIN,
    //空值
    IS_NULL, NOT_NULL
}
