/*
 * The arithmetic operator joining the two sides of an AttributionBinaryVariable.
 */
package com.solberix.plugin.conversation.bean.attribution.expression;

/**
 * 归因表达式中的运算符
 */
public enum AttributionOperator {
    ADDITION,
    SUBTRACTION,
    MULTIPLY,
    DIVIDE
}
