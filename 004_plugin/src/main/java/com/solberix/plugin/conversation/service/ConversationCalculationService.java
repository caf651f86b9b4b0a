/*
 * Contract for computing query results for conversations. It builds a resolved chart from an
 * intention and a session, fetches data for an earlier query id, previews a widget copy and
 * predicts values over a horizon. Each method takes a UserAuthority under which data is read.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.PredictDataDTO;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.type.ChartType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 智能问答的计算服务
 */
public interface ConversationCalculationService {
    /**
     * @param intent      意图
     * @param modelId     模型id
     * @param query       问题
     * @param userAuth    用户认证信息
     * @param enableCache 是否从缓存中获取数据
     * @return 解析后的图表结果
     */
    AIResolvedChartDTO getAiResolvedChartDTO(IntentionStatus status, @Nullable Intention intent, ConversationSubjectSession session, String modelId, @Nullable QuerySentence transferredQuestion, @Nullable QuerySentence chartDescription, @Nullable QuerySentence chartConclusionContent, @Nullable String resultAnalysis, ChartType userSelectChartType, UserAuthority userAuth, @NotNull String query, boolean enableCache);


    /**
     * Fetches data by query id within a chat session rather than from an intention.
     */
    BIResult getDataFromQueryId(String queryId, String chatSessionId, UserAuthority userAuth);

    /**
     * Needs a non-null selected question along with the subject session and the widget copy to
     * preview.
     */
    BIResult getPreviewResult(ConversationSubjectSession subjectSession, UserAuthority userAuth, @NotNull String selectQuestion, WidgetBean previewWidgetCopy);

    /**
     * Forecasts from the data of an earlier query id, with horizon passed as an int.
     */
    PredictDataDTO predict(String queryId, int horizon, String chatSessionId, UserAuthority user);
}
