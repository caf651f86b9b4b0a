/*
 * Resolves a multi-part question by turning each pre-split sub-query into charts in parallel, then
 * folds them into one chat result. realExecute reads the focused subject, the resolved
 * sub-queries, their matching intention beans and the full finalSentence from the task context. It
 * runs handleSingleIntention for each sub-query on its own CompletableFuture and joins the results
 * back in sub-query order. It then streams a numbered outline with one SQL sample per sub-query
 * and merges the sub-queries into one sentence. Finally it stores aiChatResultDTO and
 * mergeCompletedSentence in the context, where SubProblemVisualizationTask reads aiChatResultDTO.
 */
package com.solberix.plugin.conversation.task.multi;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.bean.RankSubjectResultBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentClassifyResponseBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.ChatSessionInfoDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedContentDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.service.ChartTypeService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.task.utils.QueryRecordUtils;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

public class StructuredSubProblemFrameworkTask extends AbstractTask {

    /**
     * Service beans are looked up from ConversationContext once, when the task object is built,
     * and every sub-query future uses these same instances.
     */
    private final QueryAssistant queryAssistant = ConversationContext.getBean(QueryAssistant.class);
    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);
    private final ChartTypeService chartTypeService = ConversationContext.getBean(ChartTypeService.class);


    @Override
    protected void realExecute(TaskContext context) throws Exception {
        UserAuthority userAuthority = context.getUserAuthority();
        ConversationChatSession conversationSession = (ConversationChatSession) context.getSession();
        // A session with no focused subject fails here with AISessionNotFocusSubjectException;
        // every sub-query is then resolved against this one subject.
        String focusSubjectId = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId();
        ChatSessionInfoDTO sessionInfo = new ChatSessionInfoDTO(conversationSession.getTagId().orElse(null), focusSubjectId);
        // queryList, finalSentence and aiIntentionBeans are required and raise a RuntimeException
        // when absent; rankSubjectResult, the chart type and quotedContent are optional and fall
        // back to empty or null.
        List<AIIntentClassifyResponseBean.ResolvedQuery> queryList = context.<List<AIIntentClassifyResponseBean.ResolvedQuery>>getContextValue("queryList")
                .orElseThrow(() -> new RuntimeException("queryList missing"));
        QuerySentence finalSentence = context.<QuerySentence>getContextValue("finalSentence")
                .orElseThrow(() -> new RuntimeException("finalSentence missing"));
        Optional<RankSubjectResultBean> rankSubjectResult = context.getContextValue("rankSubjectResult");
        String chatType = context.<String>getContextValue("chartType").orElse(null);
        Optional<List<AIIntentionBean>> intentionsOptional = context.getContextValue("aiIntentionBeans");
        List<AIIntentionBean> aiIntentionBeans = intentionsOptional.orElseThrow(() -> new RuntimeException("intentions missing"));
        QuotedContentDTO quotedContent = context.<QuotedContentDTO>getContextValue("quotedContent")
                .orElse(null);
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoBySubjectId(focusSubjectId);
        // One future per sub-query, started with supplyAsync and no executor, so they run on the
        // common ForkJoinPool. queryList and aiIntentionBeans are paired by index, and the outline
        // loop below walks aiIntentionBeans against the futures' results, so both lists must hold
        // the same number of entries.
        List<CompletableFuture<List<AIResolvedChartDTO>>> futures = IntStream.range(0, queryList.size())
                .mapToObj(index -> CompletableFuture.supplyAsync(() -> {
                    AIIntentClassifyResponseBean.ResolvedQuery query = queryList.get(index);
                    AIIntentionBean aiIntentionBean = aiIntentionBeans.get(index);
                    QuerySentence subQuerySentence = QuerySentence.createSimpleSentence(query.getResolvedQuery(), focusSubjectId);
                    subQuerySentence.setModelId(finalSentence.getModelId());
                    return handleSingleIntention(aiIntentionBean, quotedContent, conversationSession, subjectSessionInfo, userAuthority, subQuerySentence, finalSentence, chatType);
                }))
                .collect(Collectors.toList());
        // join blocks until each future is done and keeps the list in sub-query order; a failure
        // inside any future is rethrown here wrapped in a CompletionException, stopping the task.
        List<List<AIResolvedChartDTO>> aiResolvedChartDTOList = futures.stream().map(CompletableFuture::join).collect(Collectors.toList());
        List<AIResolvedChartDTO> resolvedChartDTOList = new ArrayList<>();
        // The counter starts at 1 so the outline is numbered for display; for example the second
        // sub-query is printed as "2. <its text>" and reads its charts from index 1.
        for (int i = 1; i <= aiIntentionBeans.size(); i++) {
            List<AIResolvedChartDTO> aiResolvedChartDTOS = aiResolvedChartDTOList.get(i - 1);
            resolvedChartDTOList.addAll(aiResolvedChartDTOS);
            thinking(context, i + ". " + queryList.get(i-1).getResolvedQuery() + "\n");
            // A sub-query that yields no chart shows no SQL. Only the first chart's SQL is shown.
            if (aiResolvedChartDTOS.isEmpty()) {
                continue;
            }
            AIResolvedChartDTO aiResolvedChartDTO = aiResolvedChartDTOS.get(0);
            List<String> sqlList = aiResolvedChartDTO.getSqlList();
            if (CollectionUtils.isNotEmpty(sqlList)) {
                // Of that chart's SQL statements only the last is printed, fenced as an SQL code
                // block; a chart with an empty SQL list prints nothing after its numbered line.
                String sql = sqlList.get(sqlList.size() - 1);
                thinking(context, Collections.singletonList("```SQL\n" + sql + "\n```\n"));
            }
        }
        // The parsed query of every resolved chart, across all sub-queries, is joined with commas
        // into one sentence, e.g. charts parsed as "sales by month" and "profit by region" give
        // "sales by month,profit by region", which then goes through cutIfNeeded for the focused
        // subject.
        QuerySentence mergeCompletedSentence = queryAssistant.cutIfNeeded(QuerySentence.createSimpleSentence(
                        resolvedChartDTOList.stream().map(AIResolvedChartDTO::getParsedQuery).map(QuerySentence::getQuery).collect(Collectors.joining(",")),
                        focusSubjectId),
                conversationSession,
                focusSubjectId,
                AIFunction.CONVERSATION);
        // 根据第一个获取 quotedInfo
        QuotedInfoDTO chartQuotedInfo = resolvedChartDTOList.isEmpty()
                ? QuotedInfoDTO.buildOriginQuotedInfoByIntentionType(IntentionType.MULTI_QUERY, finalSentence)
                : resolvedChartDTOList.get(0).getQuotedInfo();
        // When no chart was resolved, the quoted info falls back to an origin MULTI_QUERY one
        // built from finalSentence. Either way it is rebuilt keeping the source's target query,
        // its id, enable flag, round and status type, with finalSentence passed as the sentence
        // argument instead of a single sub-query sentence.
        QuotedInfoDTO newQuotedInfo = new QuotedInfoDTO(
                chartQuotedInfo.getQuotedTargetQuery(),
                chartQuotedInfo.getQuotedTargetQueryId(),
                chartQuotedInfo.isQuotedEnable(),
                chartQuotedInfo.getQuotedRound(),
                finalSentence,
                chartQuotedInfo.getQuotedStatusType());
       // All charts of all sub-queries go into one multi-chart result; without a rank-subject
       // result the subject option list is empty.
       AIChatResultDTO aiChatResultDTO = queryAssistant.buildMultiChartsChatResultDTO(
                resolvedChartDTOList,
                context.getQueryId(),
                sessionInfo,
                newQuotedInfo,
               rankSubjectResult.map(RankSubjectResultBean::getSubjectOptions).orElse(Collections.emptyList()));
        // on finish
        QueryRecordUtils.onQueryFinish(context, finalSentence, subjectSessionInfo.getSubjectId(), userAuthority, aiChatResultDTO);
        // Stored under fixed keys for later tasks: SubProblemVisualizationTask requires
        // aiChatResultDTO and fails without it.
        context.putContextValue("aiChatResultDTO", aiChatResultDTO);
        context.putContextValue("mergeCompletedSentence", mergeCompletedSentence);
    }

    /**
     * Turns one sub-query into charts, one per intention in its bean and in intention order; a
     * null or empty intention list yields an empty list, never null. It runs inside a future, so
     * calls for several sub-queries can overlap on the same session and subject info.
     */
    @NotNull
    private List<AIResolvedChartDTO> handleSingleIntention(AIIntentionBean aiIntentionBean,
                                                           QuotedContentDTO quotedContentDTO,
                                                           ConversationChatSession conversationSession,
                                                           ConversationSubjectSessionInfo subjectSessionInfo,
                                                           UserAuthority userAuthority,
                                                           QuerySentence subQuerySentence,
                                                           QuerySentence querySentence,
                                                           String type) {
        List<Intention> intentions = aiIntentionBean.getIntentions();
        IntentionStatus status = aiIntentionBean.getStatus();
        String modelId = aiIntentionBean.getModelId();
        // Quoted info is built once per sub-query and shared by all its charts: from the session's
        // quoted content when present, otherwise as an origin MULTI_QUERY quote of the sub-query
        // sentence.
        QuotedInfoDTO quotedInfo = quotedContentDTO == null ?
                QuotedInfoDTO.buildOriginQuotedInfoByIntentionType(IntentionType.MULTI_QUERY, subQuerySentence)
                :queryAssistant.buildUpdatedQuotedInfo(conversationSession, quotedContentDTO, subQuerySentence);
        List<AIResolvedChartDTO> resolvedChartDTOList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(intentions)) {
            for (Intention intention : intentions) {
                String query = subQuerySentence.getQuery();
                // The chart type is chosen per intention from the subject schema, the requested
                // type string, the bean's status and the intention itself, so two intentions of
                // one sub-query can get different chart types.
                ChartType chartType = chartTypeService.getChartType(subjectSessionInfo.getSchemaBean(),
                        type,
                        status,
                        intention);
                // The sub-query sentence serves as both transferred question and parsed query, and
                // its text as the plain query; the locale follows the requesting user's language.
                ChartResolutionParams params = ChartResolutionParams.builder()
                        .status(status)
                        .intention(intention)
                        .conversationSession(conversationSession)
                        .subjectSessionInfo(subjectSessionInfo)
                        .modelId(modelId)
                        .transferredQuestion(subQuerySentence)
                        .parsedQuery(subQuerySentence)
                        .chartType(chartType)
                        .userAuthority(userAuthority)
                        .query(query)
                        .aiFunction(AIFunction.CONVERSATION)
                        .quotedInfo(quotedInfo)
                        .locale(ConversationI18nUtils.getLanguage(userAuthority.getUserId()))
                        .build();
                // The basic chart is resolved first, since isPredictable takes both the params and
                // that resolved chart to set its predictable flag.
                AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService.getBasicAiResolvedChartDTO(params);
                aiResolvedChartDTO.setPredictable(conversationCalculationService.isPredictable(params, aiResolvedChartDTO));
                resolvedChartDTOList.add(aiResolvedChartDTO);
            }
        }
        return resolvedChartDTOList;
    }
    @Override
    public String getType() {
        return "StructuredSubProblemFramework";
    }

}
