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
     * @param chatSessionId             用户问题文本
     * @param sentence              句子对象
     * @param isolatedConversation     是否有subjectId参数
     * @param preview     是否有会话历史
     * @param queryType 当前会话上下文的业务包ID
     * @return 问题类型
     */
    ConversationQueryType detectQueryType(String chatSessionId, QuerySentence sentence, boolean isolatedConversation, boolean preview, String queryType, String chartType);

}
