package com.solberix.plugin.conversation.constants;

/**
 * Coze HTTP 事件常量定义
 * 定义 Coze API 中 SSE (Server-Sent Events) 事件类型的常量
 *
 * 事件类型包括:
 * - conversation.chat.created: 对话创建
 * - conversation.chat.in_progress: 对话进行中
 * - conversation.message.delta: SSE 消息增量
 * - conversation.message.completed: 消息完成
 * - conversation.chat.completed: 对话完成
 * - conversation.chat.failed: 对话失败
 * - conversation.chat.requires_action: 对话需要用户操作
 * - error: 错误事件
 * - done: 完成事件
 */
public class CozeEventConstants {
    /**
     * 对话创建
     */
    public static final String CONVERSATION_CHAT_CREATED = "conversation.chat.created";
    /**
     * 对话进行中
     */
    public static final String CONVERSATION_CHAT_IN_PROGRESS = "conversation.chat.in_progress";
    /**
     * SSE 消息增量
     */
    public static final String CONVERSATION_MESSAGE_DELTA = "conversation.message.delta";
    /**
     * 消息完成
     */
    public static final String CONVERSATION_MESSAGE_COMPLETED = "conversation.message.completed";
    /**
     * 对话完成
     */
    public static final String CONVERSATION_CHAT_COMPLETED = "conversation.chat.completed";
    /**
     * 对话失败
     */
    public static final String CONVERSATION_CHAT_FAILED = "conversation.chat.failed";
    /**
     * 对话需要用户操作
     */
    public static final String CONVERSATION_CHAT_REQUIRES_ACTION = "conversation.chat.requires_action";
    /**
     * 错误事件
     */
    public static final String ERROR = "error";
    /**
     * 完成事件
     */
    public static final String DONE = "done";

    /**
     * All members are static constants. ERROR and DONE carry no "conversation." prefix, unlike the
     * rest, so a check on that prefix would not catch them.
     */
    private CozeEventConstants() {
        // 私有构造函数，防止实例化
    }
}
