package com.solberix.plugin.conversation.api.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.type.ChartType;

import org.jetbrains.annotations.Nullable;

/**
 * The implementation shown throws ApiSubjectIdAndQueryAbsentError when, outside dcMode, query and
 * subjectId are both null, or when sentence and question are both null. openSession returns a
 * SessionDTO, not just an id. chat needs an open session that has a focused subject unless the
 * sentence fixes one.
 */
public interface ConversationApiService {
    /**
     * 开启会话
     *
     * @param query 用户输入的问题文字
     * @param subjectId 主题ID
     * @param dcMode mode
     * @param userAuthority 用户
     * @return 会话id
     */
    SessionDTO openSession(@Nullable String query,
                           @Nullable String subjectId,
                           boolean dcMode,
                           UserAuthority userAuthority);


    /**
     * 继续提问
     *
     * @param sentence 用户输入的问题语义句子, 不为null说明是已经讨论完成的问题
     * @param question 用户输入的问题文字 和 sentence至少得有一个
     * @param chatSessionId 会话ID
     * @param userAuthority 用户
     * @return 可视化图表
     */
    AIChatResultDTO chat(@Nullable QuerySentence sentence,
                         @Nullable String question,
                         String chatSessionId,
                         UserAuthority userAuthority);

    /**
     * 根据问题意图、类型获取图表类型
     *
     * @param intention 问题意图
     * @return 图表类型
     */
    ChartType getChartType(final Intention intention);

    /**
     * 关闭会话
     *
     * @param chatSessionId 会话ID
     */
    void closeSession(String chatSessionId);
}
