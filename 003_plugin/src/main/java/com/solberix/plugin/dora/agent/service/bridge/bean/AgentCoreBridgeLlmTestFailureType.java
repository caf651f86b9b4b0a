package com.solberix.plugin.dora.agent.service.bridge.bean;

/**
 * LLM 测试失败分类
 */
public enum AgentCoreBridgeLlmTestFailureType {
    /**
     * FineAI 无法访问目标模型
     */
    FINEAI_TO_LLM_CONNECTION_FAILED,
    /**
     * 模型存在，但不支持工具调用
     */
    LLM_TOOL_CALL_UNSUPPORTED,
    /**
     * 模型存在，但 OpenAI 工具调用协议不兼容
     */
    OPENAI_PROTOCOL_UNSUPPORTED
}
