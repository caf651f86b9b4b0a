/*
 * Unlike KnowledgeQueryParams, it carries the question as plain text. It also carries the
 * SseEmitter that the knowledge service streams its answer into.
 */
package com.solberix.plugin.conversation.service.query.params;

import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * 流式知识库问答的参数：会话 id、提问的用户、问题文本和推送回答的 emitter
 */
@Builder
@Getter
@ToString
public class KnowledgeStreamQueryParams {

    private final String chatSessionId;

    private final String userName;

    private final String query;

    private final SseEmitter sseEmitter;

}
