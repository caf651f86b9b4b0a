package com.solberix.plugin.conversation.type;

/**
 * DEFAULT tries each stage in turn. GRAMMAR and LLM each use a single stage.
 */
public enum ResponseStrategy {
    /**
     * 检索 -> 语法 -> 大模型
     */
    DEFAULT,

    /**
     * 语法
     */
    GRAMMAR,

    /**
     * 大模型
     */
    LLM,

    /**
     * This semicolon ends the constant list, so fields or methods can follow.
     */
    ;
}
