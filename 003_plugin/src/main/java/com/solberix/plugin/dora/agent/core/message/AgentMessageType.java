/*
 * Each constant carries a wire value equal to its name, and getValue returns that value for SSE
 * payloads.
 */
package com.solberix.plugin.dora.agent.core.message;

/**
 * SSE 消息类型：技能、步骤、结果。getValue() 为下发给前端的取值。
 */
public enum AgentMessageType {
    SKILL("SKILL"),
    STEP("STEP"),
    RESULT("RESULT");

    private final String value;

    AgentMessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
