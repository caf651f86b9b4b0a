/*
 * Comparison operators a column filter can apply in monitor queries.
 */
package com.solberix.plugin.conversation.bean.monitor.query;

/**
 * 筛选条件运算符
 */
public enum FilterOperator {
    EQUALS,
    NOT_EQUALS,
    IN,
    NOT_IN,
    CONTAINS,
    NOT_CONTAINS;
}
