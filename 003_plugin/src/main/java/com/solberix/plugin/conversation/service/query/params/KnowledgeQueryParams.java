/*
 * Uses a plain Builder, not SuperBuilder, so it does not extend BaseQueryParams. Its question is
 * the ai.base sentence that FineKnowledgeQueryService converts before use.
 */
package com.solberix.plugin.conversation.service.query.params;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * 知识库问答的参数：会话 id、提问的用户和问句
 */
@Builder
@Getter
@ToString
public class KnowledgeQueryParams {

    private final String chatSessionId;

    private final String userName;

    private final QuerySentence question;

}
