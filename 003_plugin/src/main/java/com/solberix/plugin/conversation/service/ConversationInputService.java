package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.dto.chat.QuotedContentDTO;
import com.solberix.plugin.conversation.dto.input.QueryInputDTO;
import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * 输入层相关服务
 */
public interface ConversationInputService {

    /**
     * 智能分词
     *
     * @param sentence    句子
     * @param chatSessionId 会话ID
     * @param aiFunction  AI功能
     * @return 句子
     */
    QuerySentence cut(QuerySentence sentence, String chatSessionId, AIFunction aiFunction);

    /**
     * 智能分词
     *
     * @param sentence      句子
     * @param chatSessionId 会话ID
     * @param aiFunction    AI功能
     * @param quotedContent 引用内容
     * @return 句子
     */
    QuerySentence cut(QuerySentence sentence, String chatSessionId, AIFunction aiFunction, @Nullable QuotedContentDTO quotedContent);

    /**
     * 推词
     *
     * @param queryInput 输入对象
     * @return 输出对象
     */
    QueryOutputDTO recommendWords(QueryInputDTO queryInput, String chatSessionId);

    /**
     * 获取当前登录用户的所有历史句子
     *
     * @return 历史句子列表
     */
    List<QuerySentence> getHistorySentences(String chatSessionId, UserAuthority userAuthority);

}
