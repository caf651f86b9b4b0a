/*
 * Constant names are case-sensitive, so parsing needs exactly Dimension, Metric or Date.
 */
package com.solberix.plugin.conversation.bean.subject;

/**
 * 主题字段的类型：维度、指标或日期
 */
public enum FieldType {
    Dimension,
    Metric,
    Date
}
