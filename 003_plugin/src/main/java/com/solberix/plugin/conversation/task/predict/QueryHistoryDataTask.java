/*
 * Queries the historical data that prediction builds on. For each intention of the first intention
 * bean in context, it picks a chart type, builds chart resolution parameters and asks the
 * calculation service for a basic resolved chart. Progress is streamed through thinking as a query
 * description, the last generated SQL and the chosen chart type. The charts go into a new chat
 * result carrying the session's tag and focused subject. Both the result and the parameter list
 * are stored in the context for the prediction tasks, which pair them by index.
 */
package com.solberix.plugin.conversation.task.predict;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.ChatSessionInfoDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.service.ChartTypeService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class QueryHistoryDataTask extends AbstractTask {
    /**
     * Both services are fetched from ConversationContext once, when the task object is
     * constructed.
     */
    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);
    private final ChartTypeService chartTypeService = ConversationContext.getBean(ChartTypeService.class);
    @Override
    protected void realExecute(TaskContext context) throws Exception {
        Locale userLocale = context.getLocale();
        //构造模型历史数据
        ConversationChatSession conversationSession = (ConversationChatSession) context.getSession();
        String focusSubjectId = conversationSession.getFocusingSubject().<AISessionNotFocusSubjectException>orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId();
        // The session tag is optional and becomes null when absent.
        ChatSessionInfoDTO sessionInfo = new ChatSessionInfoDTO(conversationSession.getTagId().orElse(null), focusSubjectId);
        QuerySentence finalSentence = context.<QuerySentence>getContextValue("finalSentence").orElseThrow(()->new RuntimeException("finalSentence missing"));
        // Read from the key "chartType" and may be null; it is only passed through to
        // chartTypeService as the requested type.
        String chatType = context.<String>getContextValue("chartType").orElse(null);
        Optional<List<AIIntentionBean>> intentionBeanOptional = context.<List<AIIntentionBean>>getContextValue("aiIntentionBeans");
        // Only the first bean of the list is used; an empty list throws IndexOutOfBoundsException
        // rather than the intention-missing error.
        AIIntentionBean aiIntentionBean  = intentionBeanOptional.map(l -> l.get(0)).orElseThrow(()->new RuntimeException("intention missing"));
        Optional<QuotedInfoDTO> quotedInfoOptional = context.<QuotedInfoDTO>getContextValue("quotedInfo");
        UserAuthority userAuthority = context.getUserAuthority();
        QuotedInfoDTO quotedInfo = quotedInfoOptional.<RuntimeException>orElseThrow(()->new RuntimeException("QuotedInfoDTO quotedInfo missing"));
        IntentionStatus status = aiIntentionBean.getStatus();
        String modelId = aiIntentionBean.getModelId();

        // Caches the focused subject's info under "subjectSessionInfo" so later tasks in the same
        // context reuse it instead of reading the session again.
        ConversationSubjectSessionInfo subjectSessionInfo = context.computeContextIfAbsent("subjectSessionInfo", () -> conversationSession.getConversationSubjectInfoBySubjectId(focusSubjectId));
        List<Intention> intentions = aiIntentionBean.getIntentions();
        // Guarantees at least one chart is produced, so the lists handed downstream are never
        // empty.
        if(CollectionUtils.isEmpty(intentions)){
            throw new RuntimeException("intention missing");
        }
        List<AIResolvedChartDTO> resolvedChartDTOList = new ArrayList<>();
        List<ChartResolutionParams> chartResolutionParamsList = new ArrayList<>();
        // One params entry and one chart are appended per intention in the same iteration, which
        // keeps both lists index-aligned; with two intentions, each list ends with two entries.
        for (int i = 0; i < intentions.size(); i++) {
            Intention intention = intentions.get(i);
            String query = finalSentence.getQuery();
            ChartType chartType = chartTypeService.getChartType(subjectSessionInfo.getSchemaBean(),chatType,status,intention);
            ChartResolutionParams params = ChartResolutionParams.builder().status(status)
                    .intention(intention)
                    .conversationSession(conversationSession)
                    .subjectSessionInfo(subjectSessionInfo)
                    .modelId(modelId)
                    .transferredQuestion(finalSentence)
                    .chartType(chartType)
                    .userAuthority(userAuthority)
                    .query(query)
                    .aiFunction(AIFunction.CONVERSATION)
                    .quotedInfo(quotedInfo)
                    .locale(userLocale).build();
            chartResolutionParamsList.add(params);

            AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService.getBasicAiResolvedChartDTO(params);
            thinking(context, getLocalText(userLocale, "Fine-Plugin-ChatBI_QUERY_Widget_Describe") + "\n");
            List<String> sqlList = aiResolvedChartDTO.getSqlList();
            if (CollectionUtils.isNotEmpty(sqlList)){
                // Only the last statement is shown; with three SQL strings, the one at index 2 is
                // printed inside an SQL code fence.
                String sql = sqlList.get(sqlList.size() - 1);
                thinking(context, Collections.singletonList("```SQL\n" + sql + "\n```\n"));
            }
            // The final intention's chart-type line goes through the list overload of thinking,
            // while earlier ones go through the string overload.
            if(i==intentions.size()-1){
                thinking(context, Collections.singletonList(getLocalText(userLocale, "Fine-Plugin-ChatBI_QUERY_Widget_Type", chartType.getLocaleName(userLocale)) + "\n"));
            }else {
                thinking(context, getLocalText(userLocale, "Fine-Plugin-ChatBI_QUERY_Widget_Type", chartType.getLocaleName(userLocale)) + "\n");
            }
            resolvedChartDTOList.add(aiResolvedChartDTO);
        }
        AIChatResultDTO aiChatResultDTO = new AIChatResultDTO();
        aiChatResultDTO.setQueryId(context.getQueryId());
        aiChatResultDTO.setResolvedCharts(resolvedChartDTOList);
        aiChatResultDTO.setSessionInfo(sessionInfo);
        // The result's quoted info is taken from the first resolved chart, not from the quotedInfo
        // read above.
        aiChatResultDTO.setQuotedInfo(CollectionUtils.isEmpty(resolvedChartDTOList)?null:resolvedChartDTOList.get(0).getQuotedInfo());
        // These two keys are the ones the prediction execution and model-selection tasks read.
        context.putContextValue("historyChatResultDTO",aiChatResultDTO);
        context.putContextValue("chartResolutionParamsList",chartResolutionParamsList);
    }

    @Override
    public String getType() {
        return "QueryHistoryData";
    }
}
