package com.solberix.plugin.conversation.service;

import com.solberix.plugin.conversation.model.sentence.QuerySentence;

/**
 * 知识查询服务
 * 处理知识相关的查询
 *
 */
public interface ConversationKnowledgeQueryService {
    /**
     * 查询知识
     */
    Object query(String sessionId, QuerySentence querySentence);
}
