package com.solberix.plugin.conversation.session.agent.request;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一次智能体问答请求：模型、用户、本轮消息与历史消息，以及流式、深度思考、联网的开关
 */
@Data
@NoArgsConstructor
public class AgentRequestBean {
    private String model;
    private String userName;
    /**
     * 本轮用户消息
     */
    private Message message;
    /**
     * 历史消息
     */
    private List<Message> messages;
    private String queryId;
    private boolean stream;
    private boolean think;
    private boolean online;

    /**
     * One chat message: the role, its content and the model's reasoning content.
     */
    @Data
    @NoArgsConstructor
    public static class Message {
        private String role;
        private String content;
        private String reasoningContent;
    }
}
