/*
 * Resolves the user's question into one chart result per intention and streams the combined result
 * to the client. It requires a focused subject, "finalSentence", "aiIntentionBeans" and
 * "quotedInfo" in the context and fails when one is missing. For each intention of the first
 * intention bean it picks a chart type, calculates the chart, marks predictability, checks
 * outliers and emits thinking text. It then builds an AIChatResultDTO, adds analysis-plan cards
 * when that service exists, and stores the DTO under "aiChatResultDTO" for later tasks such as
 * DataQueryConclusionTask. Finally it records the query and sends the DTO.
 */
package com.solberix.plugin.conversation.task.query;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.outlier.OutlierCheckResult;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCAnalysisPlanService;
import com.solberix.plugin.conversation.dto.card.RecommendCardDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.ChatSessionInfoDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.service.ChartTypeService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationOutlierCheckService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.task.utils.IntentionDescriptionUtils;
import com.solberix.plugin.conversation.task.utils.QueryRecordUtils;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.utils.CollectionUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * 普通的数据查询任务
 */
public class NormalDataQueryTask extends AbstractTask {

    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);

    private final ConversationOutlierCheckService outlierCheckService = ConversationContext.getBean(ConversationOutlierCheckService.class);

    private final ChartTypeService chartTypeService = ConversationContext.getBean(ChartTypeService.class);

    // Bound only where the data center is (DCCondition), else null.
    private final DCAnalysisPlanService analysisPlanService = ConversationContext.getBeanIfPresent(DCAnalysisPlanService.class);

    @Override
    protected void realExecute(TaskContext context) throws Exception {
        Locale userLocale = context.getLocale();
        // 模型id 以及 会话id
        ConversationChatSession conversationSession = (ConversationChatSession) context.getSession();
        // Throws AISessionNotFocusSubjectException when the session has no focused subject.
        String focusSubjectId = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId();
        // The tag id may be null here.
        ChatSessionInfoDTO sessionInfo = new ChatSessionInfoDTO(conversationSession.getTagId().orElse(null), focusSubjectId);
        // 翻译后的问句 未填充的问句
        QuerySentence finalSentence = context.<QuerySentence>getContextValue("finalSentence").orElseThrow(() -> new RuntimeException("finalSentence missing"));
        // The requested chart type may be null and is handed as-is to the chart type service.
        String chatType = context.<String>getContextValue("chartType").orElse(null);
        // 意图 只获取第一个
        Optional<List<AIIntentionBean>> intentionBeanOptional = context.<List<AIIntentionBean>>getContextValue("aiIntentionBeans");
        // Only the first bean is used. An empty list fails in get(0) with
        // IndexOutOfBoundsException, not with "intention missing", which covers only an absent
        // value.
        AIIntentionBean aiIntentionBean = intentionBeanOptional.map(l -> l.get(0)).orElseThrow(() -> new RuntimeException("intention missing"));
        // 引用
        Optional<QuotedInfoDTO> quotedInfoOptional = context.<QuotedInfoDTO>getContextValue("quotedInfo");
        UserAuthority userAuthority = context.getUserAuthority();
        QuotedInfoDTO quotedInfo = quotedInfoOptional.orElseThrow(() -> new RuntimeException("QuotedInfoDTO quotedInfo missing"));

        IntentionStatus status = aiIntentionBean.getStatus();
        String modelId = aiIntentionBean.getModelId();
        // Reuses subject info already in the context, or loads it for the focused subject and
        // stores it, so later tasks read the same instance.
        ConversationSubjectSessionInfo subjectSessionInfo = context.<ConversationSubjectSessionInfo>computeContextIfAbsent("subjectSessionInfo", () -> conversationSession.getConversationSubjectInfoBySubjectId(focusSubjectId));


        List<Intention> intentions = aiIntentionBean.getIntentions();
        if (CollectionUtils.isEmpty(intentions)) {
            // Returns without storing "aiChatResultDTO" or sending anything;
            // DataQueryConclusionTask throws when that key is missing.
            return;
        }
        List<AIResolvedChartDTO> resolvedChartDTOList = new ArrayList<>();
        // 循环处理意图
        for (Intention intention : intentions) {
            // 填充意图数据
            String query = context.getContextValue("completeQuery").orElse(finalSentence.getQuery()).toString();
            // Each intention gets its own clone carrying "completeQuery" when present, otherwise
            // the final sentence's query, so finalSentence itself is never modified.
            QuerySentence transferQuestion = finalSentence.clone();
            transferQuestion.setQuery(query);

            // The chart type depends on the schema, the requested type, the intention status and
            // the intention.
            ChartType chartType = chartTypeService.getChartType(subjectSessionInfo.getSchemaBean(), chatType, status, intention);
            // Bundles every input the calculation service needs for one intention.
            ChartResolutionParams params = ChartResolutionParams.builder()
                    .status(status)
                    .intention(intention)
                    .conversationSession(conversationSession)
                    .subjectSessionInfo(subjectSessionInfo)
                    .modelId(modelId)
                    .transferredQuestion(transferQuestion)
                    .chartType(chartType)
                    .userAuthority(userAuthority)
                    .query(query)
                    .aiFunction(AIFunction.CONVERSATION)
                    .quotedInfo(quotedInfo)
                    .locale(userLocale)
                    .build();
            // The basic chart is built first because the predictability check takes it as input.
            AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService.getBasicAiResolvedChartDTO(params);
            aiResolvedChartDTO.setPredictable(conversationCalculationService.isPredictable(params, aiResolvedChartDTO));
            // 判断是否有异常值，是否需要推荐问题
            OutlierCheckResult outlierCheckResult = outlierCheckService.checkOutliersAndGenerateRecommendQuestions(intention, status, chartType, modelId, aiResolvedChartDTO.getOriginData(), aiResolvedChartDTO.getWidgetBean(), subjectSessionInfo, userAuthority);
            // The outlier check runs on this chart's origin data and widget, and its result,
            // including any recommended questions, travels with the chart.
            aiResolvedChartDTO.setOutlierCheckResult(outlierCheckResult);

            // 思考过程信息
            thinking(context, getLocalText(userLocale, "Fine-Plugin-ChatBI_QUERY_Widget_Describe") + "\n");
            List<String> sqlList = aiResolvedChartDTO.getSqlList();
            if (CollectionUtils.isNotEmpty(sqlList)) {
                // Only the last SQL statement is shown; for [s1, s2] the client sees s2.
                String sql = sqlList.get(sqlList.size() - 1);
                thinking(context, Collections.singletonList("```SQL\n" + sql + "\n```\n"));
            }
            // A null calculation list counts as empty, so the metric line then shows "[]".
            List<String> metricDescList = CollectionUtils.ensureNotNull(intention.getCalculation_list()).stream().map(i -> IntentionDescriptionUtils.getCalculationDesc(subjectSessionInfo.getSchemaBean(), i, userLocale)).collect(Collectors.toList());
            thinking(context, getLocalText(userLocale, "Fine-Plugin-ChatBI_QUERY_Widget_Metric", metricDescList.toString()) + "\n");
            thinking(context, getLocalText(userLocale, "Fine-Plugin-ChatBI_QUERY_Widget_Type", chartType.getLocaleName(userLocale)) + "\n");

            // Charts are added in intention order.
            resolvedChartDTOList.add(aiResolvedChartDTO);
        }
        AIChatResultDTO aiChatResultDTO = new AIChatResultDTO();
        aiChatResultDTO.setQueryId(context.getQueryId());
        aiChatResultDTO.setResolvedCharts(resolvedChartDTOList);
        aiChatResultDTO.setSessionInfo(sessionInfo);
        // Quoted info comes from the first resolved chart, not from the context's quotedInfo.
        aiChatResultDTO.setQuotedInfo(CollectionUtils.isEmpty(resolvedChartDTOList) ? null : resolvedChartDTOList.get(0).getQuotedInfo());
        // 数据中心主题：问到分析方案主字段的指标时推荐该方案的问句
        List<RecommendCardDTO> recommendCards = new ArrayList<>();
        // The service is null when the data center is absent, and recommendCards then stays an
        // empty list, never null.
        if (analysisPlanService != null) {
            analysisPlanService.recommendAnalysisPlanCards(finalSentence, aiIntentionBean, conversationSession.getAnalysisPlanTriggersBeanList(), recommendCards);
        }
        aiChatResultDTO.setRecommendCardQuestions(recommendCards);
        // Stored before the record and send steps, for later tasks in the same context.
        context.putContextValue("aiChatResultDTO", aiChatResultDTO);
        // 记录
        QueryRecordUtils.onQueryFinish(context, finalSentence, subjectSessionInfo.getSubjectId(), userAuthority, aiChatResultDTO);
        // 输出图表数据DTO
        context.getSseEmitter().send(SseEmitter.event().id(UUID.randomUUID().toString()).data(buildTaskDataResponse(context.getQueryId(), TaskStatus.PROCESSING, RetrievalResponseDTO.buildDataResponse(aiChatResultDTO, RetrievalResponseDTO.Type.CHAT_RESPONSE))));
    }

    /**
     * Type name this task reports.
     */
    @Override
    public String getType() {
        return "NormalDataQuery";
    }
}
