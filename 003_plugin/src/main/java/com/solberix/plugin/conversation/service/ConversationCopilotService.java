package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;

/**
 * copilot服务
 */
public interface ConversationCopilotService {

    /**
     * 改写用户问题
     *
     * @param sentence      句子对象
     * @param chatSessionId 会话ID
     * @param userAuthority 用户权限
     * @return 改写后的查询语句
     */
    String getRewriteQuery(QuerySentence sentence, String chatSessionId, UserAuthority userAuthority);
}
