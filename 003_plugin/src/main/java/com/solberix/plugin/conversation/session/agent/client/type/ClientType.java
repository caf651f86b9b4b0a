package com.solberix.plugin.conversation.session.agent.client.type;

/**
 * 大模型调用引擎类型, 比如：coze、know-how 引擎
 */
public enum ClientType {
    /**
     * Each constant names one engine that model calls can be routed to.
     */
    COZE, KNOW_HOW
}
