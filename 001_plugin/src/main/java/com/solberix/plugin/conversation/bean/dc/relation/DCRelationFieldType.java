/*
 * Enumerates the three kinds of field that a DC relation can reference.
 */
package com.solberix.plugin.conversation.bean.dc.relation;

public enum DCRelationFieldType {
    /**
     * 指标字段
     */
    INDEX,
    /**
     * 维度字段
     */
    DIMENSION,
    /**
     * 常量指标
     */
    CONSTANT_INDEX
}
