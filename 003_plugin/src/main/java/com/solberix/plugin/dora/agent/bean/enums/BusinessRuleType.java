/*
 * Plain enum of four constants, with no fields or methods of its own.
 */
package com.solberix.plugin.dora.agent.bean.enums;

/**
 * 知识库规则类型：通用知识，或作用于字段、过滤条件、主题的规则。
 */
public enum BusinessRuleType {
    KNOWLEDGE,
    FIELD,
    FILTER,
    SUBJECT
}
