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
     * @param userQuery             用户问题文本
     * @param sentence              句子对象
     * @param hasSubjectIdParam     是否有subjectId参数
     * @param hasSessionHistory     是否有会话历史
     * @param sessionContextSubject 当前会话上下文的业务包ID
     * @return 问题类型
     */
    ConversationQueryType detectQueryType(String userQuery, QuerySentence sentence, boolean hasSubjectIdParam, boolean hasSessionHistory, String sessionContextSubject, String userId);

}
