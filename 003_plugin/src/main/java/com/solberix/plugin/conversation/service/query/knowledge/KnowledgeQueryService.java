package com.solberix.plugin.conversation.service.query.knowledge;

import com.solberix.plugin.conversation.service.query.params.KnowledgeQueryParams;
import com.solberix.plugin.conversation.service.query.params.KnowledgeStreamQueryParams;

/**
 * 知识库问答
 */
public interface KnowledgeQueryService {

    /**
     * 返回知识库服务的回答
     */
    Object query(KnowledgeQueryParams params);

    /**
     * 回答以流的形式推给参数中的 emitter
     */
    void streamQuery(KnowledgeStreamQueryParams params);
}
