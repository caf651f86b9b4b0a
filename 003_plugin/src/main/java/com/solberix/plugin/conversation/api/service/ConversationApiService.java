/*
 * Contract for session-based chat: open a session, send questions into it by its id, map an
 * intention to a chart type, and close the session when finished.
 */
package com.solberix.plugin.conversation.api.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.type.ChartType;

import org.jetbrains.annotations.Nullable;

public interface ConversationApiService {

    /**
     * Both query and subjectId are annotated as nullable, so callers may omit either one; the
     * dcMode flag is passed alongside them.
     */
    SessionDTO openSession(@Nullable String query, @Nullable String subjectId, boolean dcMode, UserAuthority userAuthority);

    /**
     * 智能体对话接口
     */
    AIChatResultDTO chat(@Nullable QuerySentence sentence, @Nullable String query, String chatSessionId, UserAuthority userAuthority, String mode);


    ChartType getChartType(Intention intention);

    void closeSession(String chatSessionId);
}
