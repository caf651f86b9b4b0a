/*
 * Answers a question made of several dependent sub-queries by handling them in list order and
 * feeding each one's result to the next. A function supplied through the task context turns each
 * sub-query into intentions and gets the shared quoted-content bean, which carries the previous
 * successful sub-query's sentence and chart data. Each sub-query yields at most one chart, whose
 * SQL is shown as progress text and whose data is fetched to fill that bean. At the end, the
 * parsed queries of all charts are joined into one merged sentence. That sentence goes into a
 * composite quoted info and a multi-chart result, which is recorded and stored in the context as
 * "aiChatResultDTO" together with "mergeCompletedSentence".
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
import com.solberix.plugin.conversation.bean.chat.AIQuotedContentBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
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
import com.solberix.plugin.conversation.service.query.data.LLMBasedDataQueryService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.task.utils.IntentionDescriptionUtils;
import com.solberix.plugin.conversation.task.utils.QueryRecordUtils;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * 组合查询
 */
public class DependentQueryTask extends AbstractTask {


    /**
     * Service beans are looked up once, when the task object is built.
     */
    private final QueryAssistant queryAssistant = ConversationContext.getBean(QueryAssistant.class);

    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);

    private final LLMBasedDataQueryService llmBasedService = ConversationContext.getBean(LLMBasedDataQueryService.class);

    private final ChartTypeService chartTypeService = ConversationContext.getBean(ChartTypeService.class);

    @Override
    protected void realExecute(TaskContext taskContext) throws Exception {
        UserAuthority userAuthority = taskContext.getUserAuthority();
        ConversationChatSession conversationSession = (ConversationChatSession) taskContext.getSession();
        // Throws when no subject is focused. This id is used for the session info, every sub-query
        // sentence and the merged sentence.
        String focusSubjectId = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId();
        // The tag id becomes null when the session has no tag.
        ChatSessionInfoDTO sessionInfo = new ChatSessionInfoDTO(conversationSession.getTagId().orElse(null), focusSubjectId);

        // The raw casts are unchecked, so element types are trusted to be ResolvedQuery and a
        // matching BiFunction.
        List<AIIntentClassifyResponseBean.ResolvedQuery> queryList = (List) taskContext.getContextValue("queryList")
                .orElseThrow(()-> new RuntimeException("queryList missing"));
        QuerySentence finalSentence = (QuerySentence) taskContext.getContextValue("finalSentence")
                .orElseThrow(()-> new RuntimeException("finalSentence missing"));

        // Optional value. When it is absent, the result gets an empty list of subject options.
        Optional<RankSubjectResultBean> rankSubjectResult = taskContext.getContextValue("rankSubjectResult");


        // The value under "chartType" is a chart type hint passed to every sub-query. It is null
        // when not set.
        String chatType = (String) taskContext.getContextValue("chartType").orElse(null);
        QuotedContentDTO quotedContent = (QuotedContentDTO) taskContext.getContextValue("quotedContent").orElse(null);
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoBySubjectId(focusSubjectId);

        // The second argument is the shared quoted bean. Because of it, the intentions for
        // sub-query N can depend on data from an earlier sub-query.
        BiFunction<AIIntentClassifyResponseBean.ResolvedQuery, AIQuotedContentBean, AIIntentionBean> intentionBeanGetFunction =
                (BiFunction) taskContext.getContextValue("intentionBeanGetFunction")
                        .orElseThrow(() -> new RuntimeException("Can't find intention get function"));



        List<AIResolvedChartDTO> resolvedChartDTOList = new ArrayList<>();
        // Starts empty, so the first sub-query is resolved without any quoted result.
        AIQuotedContentBean aiQuotedContentBean = new AIQuotedContentBean();
        //路由到任务
        for (int i = 0; i < queryList.size(); i++) {
            AIIntentClassifyResponseBean.ResolvedQuery resolvedQuery = queryList.get(i);
            // The same bean instance is passed on every iteration and mutated at the end of the
            // loop.
            AIIntentionBean intentionBean = intentionBeanGetFunction.apply(resolvedQuery, aiQuotedContentBean);

            // Progress text appears only when intentions were found. Both branches print the
            // sub-query text and a description of the first intention only. The last sub-query
            // uses the list form of thinking, the others the string form.
            if(CollectionUtils.isNotEmpty(intentionBean.getIntentions())){
                if(i == queryList.size() - 1) {
                    //输出总结
                    thinking(taskContext, Collections.singletonList(resolvedQuery.getResolvedQuery() + "\n\n"));
                    thinking(taskContext, Collections.singletonList(IntentionDescriptionUtils.getIntentionDescription(subjectSessionInfo.getSchemaBean(),intentionBean.getIntentions().get(0), taskContext.getLocale())));
                }else {
                    //正常输出
                    thinking(taskContext, resolvedQuery.getResolvedQuery()+"\n\n");
                    thinking(taskContext,IntentionDescriptionUtils.getIntentionDescription(subjectSessionInfo.getSchemaBean(),intentionBean.getIntentions().get(0), taskContext.getLocale()));
                }
            }
            // Each sub-query gets its own sentence on the focused subject but reuses the main
            // sentence's model id.
            QuerySentence subQuerySentence = QuerySentence.createSimpleSentence(resolvedQuery.getResolvedQuery(), focusSubjectId);
            //子查询的模型id用主查询的
            subQuerySentence.setModelId(finalSentence.getModelId());
            //构造查询
            List<AIResolvedChartDTO> singleChartList = this.handleSingleIntention(intentionBean, quotedContent, conversationSession, subjectSessionInfo, userAuthority, subQuerySentence, finalSentence, chatType);
            // When no chart is produced, the quoted bean is not updated. The next sub-query then
            // still sees the last successful sub-query's result.
            if (singleChartList.isEmpty()) {
                continue;
            }
            // Only the first chart is kept, even if several intentions produced several charts.
            AIResolvedChartDTO resolvedChartDTO = singleChartList.get(0);
            resolvedChartDTOList.add(resolvedChartDTO);
            
            List<String> sqlList = resolvedChartDTO.getSqlList();
            if(CollectionUtils.isNotEmpty(sqlList)) {
                // The last SQL of the chart is shown inside a SQL code fence.
                String sql = sqlList.get(sqlList.size() - 1);
                thinking(taskContext, Collections.singletonList("```SQL\n"+sql+"\n```\n"));
            }

            // Fetches data for this one chart only, using the task's user and locale.
            List<ChartDataBean> chartDataBeans = llmBasedService.getChartDataBeans(Collections.singletonList(resolvedChartDTO), conversationSession, subjectSessionInfo, taskContext.getUserAuthority(), taskContext.getLocale());
            //记录当前子查询及其结果，供下一个子查询引用
            aiQuotedContentBean.setQuotedSentence(subQuerySentence);
            // Overwritten each round, so only the most recent successful sub-query is quoted. For
            // example, for three sub-queries where the second yields no chart, the third quotes
            // the first.
            aiQuotedContentBean.setQuotedResults(chartDataBeans);
        }

        // The parsed queries of the kept charts are joined with commas, in sub-query order. For
        // example, "sales by region" and "profit of top region" become "sales by region,profit of
        // top region" before cutIfNeeded.
        QuerySentence mergeCompletedSentence = queryAssistant.cutIfNeeded(QuerySentence.createSimpleSentence(resolvedChartDTOList.stream()
                        .map(AIResolvedChartDTO::getParsedQuery)
                        .map(QuerySentence::getQuery)
                        .collect(Collectors.joining(",")), focusSubjectId),
                conversationSession, focusSubjectId, AIFunction.CONVERSATION);


        //用合并后的句子构造一个复合的引用信息
        QuotedInfoDTO chartQuotedInfo = resolvedChartDTOList.isEmpty()
                ? QuotedInfoDTO.buildOriginQuotedInfoByIntentionType(IntentionType.MULTI_QUERY, finalSentence)
                : resolvedChartDTOList.get(0).getQuotedInfo();
        // Copies target query, target query id, enable flag, round and status from the first
        // chart's quoted info. When there are no charts, they come from an origin MULTI_QUERY info
        // built on the final sentence. Only the sentence is replaced by the merged one.
        QuotedInfoDTO newQuotedInfo = new QuotedInfoDTO(
                chartQuotedInfo.getQuotedTargetQuery(),
                chartQuotedInfo.getQuotedTargetQueryId(),
                chartQuotedInfo.isQuotedEnable(),
                chartQuotedInfo.getQuotedRound(),
                mergeCompletedSentence,
                chartQuotedInfo.getQuotedStatusType());

        // Builds the multi-chart result from all kept charts, in order, with the query id of this
        // task.
        AIChatResultDTO aiChatResultDTO = queryAssistant.buildMultiChartsChatResultDTO(resolvedChartDTOList, taskContext.getQueryId(),
                sessionInfo, newQuotedInfo, rankSubjectResult.map(RankSubjectResultBean::getSubjectOptions).orElse(Collections.emptyList()));

        // The finish is recorded against the original final sentence, not the merged one.
        QueryRecordUtils.onQueryFinish(taskContext, finalSentence, subjectSessionInfo.getSubjectId(), userAuthority, aiChatResultDTO);
        taskContext.putContextValue("aiChatResultDTO", aiChatResultDTO);
        //多问题情况下的合并句子
        taskContext.putContextValue("mergeCompletedSentence", mergeCompletedSentence);
    }

    /**
     * 单意图查询
     * @param aiIntentionBean 单意图bean
     * @param quotedContentDTO 引用内容
     * @param conversationSession 会话
     * @param subjectSessionInfo 主题会话信息
     * @param userAuthority 用户权限
     * @param subQuerySentence 子查询句子
     * @param querySentence 父查询句子
     * @param type 图表类型
     */
    @NotNull
    private List<AIResolvedChartDTO> handleSingleIntention(AIIntentionBean aiIntentionBean,
                                                              QuotedContentDTO quotedContentDTO, ConversationChatSession conversationSession, ConversationSubjectSessionInfo subjectSessionInfo, UserAuthority userAuthority, QuerySentence subQuerySentence, QuerySentence querySentence, String type) {
        // Returns one chart per intention, in intention order. When intentions are null or empty,
        // it returns an empty list.
        List<Intention> intentions = aiIntentionBean.getIntentions();
        IntentionStatus status = aiIntentionBean.getStatus();
        String modelId = aiIntentionBean.getModelId();
        // Without quoted content, an origin MULTI_QUERY quoted info is built from the sub-query
        // sentence. Otherwise it is updated from the quoted content. Either way, it is built once
        // and shared by all charts of this sub-query.
        QuotedInfoDTO quotedInfo = quotedContentDTO == null ? QuotedInfoDTO.buildOriginQuotedInfoByIntentionType(IntentionType.MULTI_QUERY, subQuerySentence) : queryAssistant.buildUpdatedQuotedInfo(conversationSession, quotedContentDTO, subQuerySentence);
        List<AIResolvedChartDTO> resolvedChartDTOList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(intentions)) {
            for (Intention intention : intentions) {
                String query = subQuerySentence.getQuery();
                // The chart type is chosen per intention from the schema, the type hint and the
                // intention status.
                ChartType chartType = chartTypeService.getChartType(subjectSessionInfo.getSchemaBean(), type, status, intention);
                // The sub-query sentence serves as both transferred question and parsed query. The
                // locale comes from the user's language setting, not from the task locale.
                ChartResolutionParams chartResolutionParams = ChartResolutionParams.builder().status(status).intention(intention).conversationSession(conversationSession).subjectSessionInfo(subjectSessionInfo).modelId(modelId).transferredQuestion(subQuerySentence).parsedQuery(subQuerySentence).chartType(chartType).userAuthority(userAuthority).query(query).aiFunction(AIFunction.CONVERSATION).quotedInfo(quotedInfo).locale(ConversationI18nUtils.getLanguage(userAuthority.getUserId())).build();
                AIResolvedChartDTO aiResolvedChartDTO = this.conversationCalculationService.getBasicAiResolvedChartDTO(chartResolutionParams);
                // Predictability is computed after the basic chart exists, from the same
                // parameters and that chart.
                aiResolvedChartDTO.setPredictable(this.conversationCalculationService.isPredictable(chartResolutionParams, aiResolvedChartDTO));
                resolvedChartDTOList.add(aiResolvedChartDTO);
            }
        }
        return resolvedChartDTOList;
    }

    @Override
    public String getType() {
        // Identifier under which this task type is registered and reported.
        return "DependentQuery";
    }
}
