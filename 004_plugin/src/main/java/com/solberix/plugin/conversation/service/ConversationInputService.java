package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.input.QueryInputDTO;
import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;

import java.util.List;

/**
 * 对话输入服务
 * 提供对话输入的推荐和切句功能
 *
 */
public interface ConversationInputService {

    /**
     * 用户打字输入过程中推荐输入词条以及数据字段，仅做字段的匹配模糊查询，不调用AI
     */
    QueryOutputDTO recommendWords(QueryInputDTO queryInputDTO, String sessionId);

    /**
     * 前端切词内容与后端保持一致
     */
    QuerySentence cut(QuerySentence querySentence, String sessionId);

    /**
     * 获取历史记录
     */
    List<QuerySentence> getHistorySentences(String chatSessionId, UserAuthority userAuthority);
}
