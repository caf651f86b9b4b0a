package com.solberix.plugin.conversation.service;

import com.solberix.plugin.conversation.chat.ConversationQueryType;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;

/**
 * 对话前置检测服务
 * 提供对话前置处理的能力
 *
 */
public interface ConversationPreChatService {

    /*
     * 进行数据集范围判断
     */
    ConversationQueryType detectQueryType(String chatSessionId, QuerySentence querySentence, boolean isolatedConversation, boolean preview
            , String queryType, String chartType);
}
