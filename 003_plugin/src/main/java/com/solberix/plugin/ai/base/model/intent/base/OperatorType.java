package com.solberix.plugin.ai.base.model.intent.base;

/**
 * The four arithmetic operations, listed in their comments.
 */
public enum OperatorType {
    /**
     * 加
     */
    ADD,
    /**
     * 减
     */
    SUB,
    /**
     * 乘
     */
    MUL,
    /**
     * 除
     */
    DIV;
}
