/*
 * Single-method contract that turns a QuerySentence, a chat session id and a user authority into a
 * rewritten query string.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;

public interface ConversationCopilotService {
    /**
     * 根据大模型问答环境更新用户当次提问的问题
     */
    String getRewriteQuery(QuerySentence sentenceDTO, String chatSessionId, UserAuthority userAuthority);
}
