/*
 * Scope choice between the whole range and one named field.
 */
package com.solberix.plugin.conversation.type;

public enum RangeType {
    //全部范围
    ALL,
    //指定字段
    SINGLE
}
