package com.solberix.plugin.dora.agent.bean.enums;

/**
 * LLM 配置的接入协议。配置里按枚举名保存。
 */
public enum LLMConfigProviderEnum {
    /**
     * OpenAI 兼容接口
     */
    OPENAI,
    /**
     * Azure OpenAI 接口（api-key 请求头，带 api-version）
     */
    AZURE;

    /**
     * The match is trimmed and case-insensitive, so "azure" gives AZURE. Blank or unrecognized
     * text gives null.
     */
    public static LLMConfigProviderEnum fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return LLMConfigProviderEnum.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
