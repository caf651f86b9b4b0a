/*
 * Data-query task whose query is rewritten by AgentUtil.updateQuery, cut into sentences, run
 * through intent detection, and adjusted by the current executor round's plan-type intention
 * updater. The result is then resolved to a KPI chart by conversationCalculationService. The
 * session must be a ConversationChatSession with a focusing subject. doTask hands the resolved
 * chart, or null, to the inherited setDataQueryResult.
 */
package com.solberix.plugin.conversation.session.agent.task.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.agent.memory.AgentMemory;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskContext;
import com.solberix.plugin.conversation.session.agent.task.result.DataQueryResult;
import com.solberix.plugin.conversation.session.agent.utils.AgentUtil;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;

import java.util.Locale;

public class ContractOpportunityDataQueryTask extends DataQueryTask {

    public ContractOpportunityDataQueryTask(AgentTaskContext context, String query, String stepId) {
        super(context, query, stepId);
    }

    @Override
    public DataQueryResult doTask() {

        // 设置更新后的查询语句到结果对象
        String updatedQuery = AgentUtil.updateQuery(this.query, this.context);
        // Stored before the query runs, so it is recorded even when the query fails.
        this.dataQueryResult.setUpdatedQuery(updatedQuery);

        // 准备查询上下文
        QueryContext queryContext = this.prepareQuery(this.context.getConversationSession(), updatedQuery);

        // 执行查询并获取结果
        AIResolvedChartDTO aiResolvedChartDTO = this.query(queryContext);

        // 设置最终的数据查询结果
        setDataQueryResult(aiResolvedChartDTO);


        // The same dataQueryResult instance the task holds, filled in by the steps above.
        return this.dataQueryResult;
    }

    @Override
    protected AIResolvedChartDTO query(QueryContext queryContext) {

        // The session cast, and the focusing-subject lookup that throws
        // AISessionNotFocusSubjectException, both run inside this try. The intention updater
        // receives the unmodified this.query and the first detected intention, or null when none
        // was detected.
        try {
            // 获取AI计算后的结果
            return getAIResolvedChartDTO(queryContext.getFinalSentence(), queryContext.getChatSessionId(), this.userAuthority, queryContext.getSubjectId(),
                    (ConversationChatSession) this.context.getConversationSession(), queryContext.getExecutorRound());
        }catch (Throwable t) {
            FineLoggerFactory.getLogger().info("query error", t);
            // After logging, the result is reset to an empty ResultData, and doTask still receives
            // null from this method.
            this.dataQueryResult.setResultData(new DataQueryResult.ResultData());
        }
        return null;
    }

    /**
     * 获取AI计算后的结果
     *
     * @param querySentence 查询句子
     * @param conversationSession 会话
     * @param executorRound 搜索轮次
     */
    private AIResolvedChartDTO getAIResolvedChartDTO(QuerySentence querySentence, String chatSessionId, UserAuthority userAuthority, String subjectId,
                                                     ConversationChatSession conversationSession, AgentMemory.ExecutorRound executorRound) {
        // 查询切句
        QuerySentence fineQuerySentence = this.aiConnector.cut(querySentence, conversationSession.getDisambiguationBeans(),
                chatSessionId, subjectId, AIFunction.CONVERSATION);
        // 意图识别
        AIIntentionBean aiIntentionBean = this.aiConnector.detectIntent(fineQuerySentence, chatSessionId, false,
                conversationSession.getDisambiguationBeans(), subjectId, null, AIFunction.CONVERSATION, Locale.CHINA);

        // 更新意图
        Intention finalIntention = executorRound.getPlanType().getPlanIntentionUpdater().update(
                CollectionUtils.isEmpty(aiIntentionBean.getIntentions()) ? null : aiIntentionBean.getIntentions().get(0), this.query, this.context);


        // 获取焦点主题信息
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);

        // 检查意图识别状态
        if (aiIntentionBean.getStatus() == IntentionStatus.INTENT_PASS) {
            // 构建图表解析参数
            ChartResolutionParams params = ChartResolutionParams.builder()
                    .status(IntentionStatus.INTENT_PASS)
                    .intention(finalIntention)
                    .conversationSession(conversationSession)
                    .subjectSessionInfo(subjectSessionInfo)
                    .modelId(aiIntentionBean.getModelId())
                    .chartType(ChartType.KPI)
                    .userAuthority(userAuthority)
                    .query(fineQuerySentence.getQuery())
                    .locale(ConversationI18nUtils.getLanguage(userAuthority.getUserId()))
                    .build();
            // 获取AI计算后的结果
            return this.conversationCalculationService.getAiResolvedChartDTO(params);
        }else {
            // Any status other than INTENT_PASS returns null without error, though the intention
            // update and the focusing-subject check have already run.
            return null;
        }
    }
}
