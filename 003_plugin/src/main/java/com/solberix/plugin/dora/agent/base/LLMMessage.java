/*
 * Pairs a chat role with its text. The two factories fix the role to system or user; any other
 * role must go through the all-args constructor.
 */
package com.solberix.plugin.dora.agent.base;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 发给 {@link LLMClient} 的一条对话消息（role + content）。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LLMMessage {
    private String role;
    private String content;

    public static LLMMessage system(String content) {
        return new LLMMessage("system", content);
    }

    public static LLMMessage user(String content) {
        return new LLMMessage("user", content);
    }
}
