package com.solberix.plugin.conversation.type;

/**
 * Classifies a sub-query by whether it can be answered directly.
 */
public enum SubQueryType {
    SUB_QUERY, //可以直接问数
    UN_SUPPORTED_SUB_QUERY, //不支持的子查询类型
    UN_SUPPORTED_DATE_SUB_QUERY, //不支持的动态子查询类型
    NOT_SUB_QUERY, //不是子查询
}
