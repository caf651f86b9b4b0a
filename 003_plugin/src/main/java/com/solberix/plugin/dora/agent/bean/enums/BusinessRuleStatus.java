package com.solberix.plugin.dora.agent.bean.enums;

/**
 * 知识库规则状态：只有 ACTIVE 的规则参与问答。
 */
public enum BusinessRuleStatus {
    ACTIVE,
    INACTIVE
}
