/*
 * Service contract behind the external conversation API. It opens a session from a query or a
 * subject id, answers a question within a session, maps an intention to a chart type, and closes a
 * session.
 */
package com.solberix.plugin.conversation.api.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.type.ChartType;

import org.jetbrains.annotations.Nullable;

/**
 * The controller fetches its implementation from ConversationContext.
 */
public interface ConversationApiService {

    /**
     * 打开session
     */
    SessionDTO openSession(@Nullable String query, @Nullable String subjectId, UserAuthority userAuthority);

    /**
     * 对话
     */
    AIChatResultDTO chat(@Nullable QuerySentence sentence, @Nullable String query, String chatSessionId, UserAuthority userAuthority);

    /**
     * 获取图表类型
     */
    ChartType getChartType(Intention intention);

    /**
     * 关闭session
     */
    void closeSession(String chatSessionId);

}
