/*
 * Defines the analysis-break entry point and the steps it is built from. A question is ranked to a
 * subject, the LLM breaks it into analysis text and sub-questions, and those sub-questions are
 * turned into an optional chat result.
 */
package com.solberix.plugin.conversation.service.query.analysisbreak;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.RankSubjectResultBean;
import com.solberix.plugin.conversation.bean.copilot.AnalysisBreakBean;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.service.query.params.AnalysisBreakQueryParams;
import com.solberix.plugin.conversation.session.ConversationChatSession;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public interface AnalysisBreakQueryService {

    /**
     * 分析拆解
     */
    AIChatResultDTO query(AnalysisBreakQueryParams params);

    /**
     * modelId may be null. The caller passes the subject schema, so it decides which subject's
     * fields the breakdown works against.
     */
    AnalysisBreakBean analysisBreak(String query, String subjectId, @Nullable String modelId, SubjectSchemaBean subjectSchemaBean, UserAuthority userAuthority);

    /**
     * In the implementation shown, this overload is the same as the next one called with a null
     * analysis.
     */
    Optional<AIChatResultDTO> handleQuestionList(ConversationChatSession session, List<QuerySentence> questions, String queryId, UserAuthority userAuthority, String originalQuery);

    Optional<AIChatResultDTO> handleQuestionList(ConversationChatSession session, List<QuerySentence> questions, @Nullable String analysis, String queryId, UserAuthority userAuthority, String originalQuery);

    RankSubjectResultBean rankSubject(QuerySentence question, ConversationChatSession conversationSession, Locale language);

}
