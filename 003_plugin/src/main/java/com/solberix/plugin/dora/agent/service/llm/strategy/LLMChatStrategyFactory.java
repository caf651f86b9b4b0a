package com.solberix.plugin.dora.agent.service.llm.strategy;

import com.solberix.plugin.dora.agent.base.AzureProtocolSupporter;
import com.solberix.plugin.dora.agent.base.LLMClientConfig;

/**
 * LLM 聊天完成策略工厂
 *
 * <p>根据 {@link LLMClientConfig} 选择对应的协议策略实现。
 */
public final class LLMChatStrategyFactory {

    private LLMChatStrategyFactory() {
        // 工具类，禁止实例化
    }

    /**
     * 根据配置创建对应的聊天策略
     * <p>
     * 判定规则：
     * <ol>
     *   <li>非 Azure 配置 → 使用 OpenAI 策略</li>
     *   <li>Azure 配置 → Azure Chat Completions 策略</li>
     * </ol>
     *
     * @param config LLM 客户端配置
     * @return 对应的策略实例
     */
    public static LLMChatStrategy create(LLMClientConfig config) {
        // Any config not recognized as Azure uses the OpenAI strategy. Each call returns a new
        // instance.
        if (!AzureProtocolSupporter.isAzureConfig(config)) {
            return new OpenAIChatStrategy();
        }
        return new AzureChatCompletionsStrategy();
    }
}
