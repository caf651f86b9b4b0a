package com.solberix.plugin.conversation.connector.loadbalance;

import org.jetbrains.annotations.Nullable;

/**
 * AI Connector 负载均衡器
 */
public interface ConnectorLoadBalancer {

    /**
     * 获取可用的AI连接器地址
     *
     * @param chatSessionId 用户会话ID
     * @return AI连接器地址
     */
    String choose(@Nullable String chatSessionId);

    /**
     * 初始化会话并选择服务器
     *
     * @param chatSessionId 会话ID
     */
    void registerSession(String chatSessionId);

    /**
     * 移除会话
     *
     * @param chatSessionId 会话ID
     */
    void removeSession(String chatSessionId);
}
