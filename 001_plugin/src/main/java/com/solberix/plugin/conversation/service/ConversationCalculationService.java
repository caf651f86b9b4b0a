package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.PredictDataDTO;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.type.ChartType;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The methods assume the session passed in is current.
 */
public interface ConversationCalculationService {
    /**
     * 根据意图从 conversationSession 中获得除已存在的其他卡片，本质上是一次cube查询
     *
     * @param intention           意图
     * @param subjectSessionInfo  主题信息
     * @param userAuthority       用户
     * @param modelId             模型id
     * @return {@link BIResult}
     */
    BIResult getPreviewResultInSession(Intention intention, ConversationSubjectSessionInfo subjectSessionInfo, UserAuthority userAuthority, String modelId);

    /**
     * 智能预测，根据 queryId 和 chartId 获取上一个卡片的结果，用 extremum 包装后，执行 Extension 计算，获取Extension计算结果
     *
     * @param queryId   问答id
     * @param predictCount     预测个数
     * @param chartId  图表id
     * @param chatSessionId 会话id
     * @return {@link PredictDataDTO}
     */
    PredictDataDTO predict(String queryId, int predictCount, String chartId, String chatSessionId, UserAuthority userAuthority);


    /**
     * queryId is looked up in the chat session's history; an unknown id throws
     * AIQueryHistoryRoundNotFoundException.
     */
    List<BIResult> getDataFromQueryId(String queryId, String chatSessionId, UserAuthority userAuthority);

    /**
     * Builds the bean from a computed BIResult of the given widget, with texts in the language.
     */
    ChartDataBean getChartDataBean(BIResult result, WidgetBean widgetBean, Locale language);

    /**
     * Whether the chart's data can be extended by a prediction.
     */
    boolean isPredictable(ChartResolutionParams params, AIResolvedChartDTO aiResolvedChartDTO);

    /**
     * Resolves the chart of the params without the prediction and attribution steps.
     */
    AIResolvedChartDTO getBasicAiResolvedChartDTO(ChartResolutionParams params);

    /*
     * The members below are the ones the built calculation service implements with the ai.base
     * model types; its callers reach them through this interface.
     */
    AIResolvedChartDTO getAiResolvedChartDTO(ChartResolutionParams params);

    void fillPredictDataToChart(ChartResolutionParams params, AIResolvedChartDTO aiResolvedChartDTO, List<FieldDataDTO> predictedData);

    List<FieldDataDTO> getPredictData(ChartResolutionParams params, AIResolvedChartDTO aiResolvedChartDTO);

    List<FieldDataDTO> filterPredictDataByDateRange(List<FieldDataDTO> predictData, Intention intention);

    BIResult getPreviewResult(ConversationSession conversationSession, ConversationSubjectSessionInfo subjectSessionInfo, UserAuthority userAuthority, @NotNull String query, WidgetBean widget);

    BIResult getAttributionAnalysisPreviewResult(ConversationSession conversationSession, UserAuthority userAuthority, Intention intention, String modelId, String queryId);

    ChartDataBean getChartDataBean(Intention intention, QuerySentence querySentence, UserAuthority userAuthority, ConversationChatSession conversationSession, ConversationSubjectSessionInfo subjectSessionInfo);

    List<GlobalBehaviour> transferIntent(IntentionStatus status, Intention intention, String modelId, ConversationSubjectSessionInfo subjectSessionInfo, Locale locale);
}
