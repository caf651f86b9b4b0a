package com.solberix.plugin.conversation.service;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.type.ConversationQueryType;

/**
 * 对话开始前的相关服务
 */
public interface ConversationPreChatService {

    /**
     * 判断用户的问题类型
     *
     * @param chatSessionId         会话ID
     * @param sentence              句子对象
     * @param isolatedConversation  是否为独立对话
     * @param preview               是否为预览
     * @param queryType             请求携带的问题类型
     * @return 问题类型
     */
    ConversationQueryType detectQueryType(String chatSessionId, QuerySentence sentence, boolean isolatedConversation, boolean preview, String queryType, String chartType);

}
