package com.solberix.plugin.conversation.service.query.data;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.RankSubjectResultBean;
import com.solberix.plugin.conversation.bean.copilot.SubjectSelectResponseBean;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.service.query.params.DataQueryParams;
import com.solberix.plugin.conversation.service.query.params.PreviewQueryParams;
import com.solberix.plugin.conversation.service.query.params.RegenerateQueryParams;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.type.ResponseStrategy;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Answers data questions and picks the subject they run against. query ranks a subject only when
 * no focus subject is given. preview answers by grammar alone, and regenerate by the LLM alone.
 * performLLMRankSubject may return null, so pass its result through
 * validateLLMSelectSubjectResponse before using its subject id.
 */
public interface DataQueryService {

    /**
     * 数据问答
     *
     * @param params 参数
     * @return 数据问答结果
     */
    AIChatResultDTO query(DataQueryParams params);

    /**
     * 预览
     *
     * @param params 参数
     * @return 数据问答结果
     */
    AIChatResultDTO preview(PreviewQueryParams params);

    /**
     * 重新生成图表
     *
     * @param params 参数
     * @return 数据问答结果
     */
    AIChatResultDTO regenerate(RegenerateQueryParams params);

    /**
     * 执行主题域排序
     *
     * @param params 数据查询参数
     */
    RankSubjectResultBean rankAndSwitchSubject(DataQueryParams params, Locale language);

    /**
     * 切换主题
     *
     * @param sessionId 会话id
     * @param question  问题
     */
    RankSubjectResultBean rankAndSwitchSubject(ResponseStrategy responseStrategy, String sessionId, QuerySentence question, Locale language);

    /**
     * 尝试使用LLM排序主题域.
     *
     * @param question            问题
     * @param conversationSession 会话session
     * @param language            语言
     * @return 选中的主题域，失败时为null
     */
    @Nullable
    SubjectSelectResponseBean performLLMRankSubject(QuerySentence question, ConversationChatSession conversationSession, Locale language);

    /**
     * 校验LLM ranker返回的主题域
     *
     * @param response LLM的应答
     * @param session  会话session
     * @return 校验结果
     */
    boolean validateLLMSelectSubjectResponse(SubjectSelectResponseBean response, ConversationChatSession session);
}
