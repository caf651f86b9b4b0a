/*
 * Finishes a successful query round. It marks the round's subject as normal, stores the result in
 * the session history, and records monitoring data, including empty-data records. It then persists
 * the session context, history result and read status. The four services are fetched from
 * ConversationContext when the class initializes, so that context must be ready before this class
 * is first used.
 */
package com.solberix.plugin.conversation.task.utils;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.session.QueryStatus;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedContentDTO;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.SubjectMonitorPersistenceService;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationHistorySubjectStatus;
import com.solberix.plugin.conversation.type.ConversationQueryType;
import com.fr.stable.StringUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;

public class QueryRecordUtils {

    /**
     * These static fields are resolved once, at class initialization, and shared by every call.
     */
    private static final ConversationSessionHistoryService sessionHistoryService = ConversationContext.getBean(ConversationSessionHistoryService.class);

    private static final QueryAssistant queryAssistant = ConversationContext.getBean(QueryAssistant.class);

    private static final SubjectMonitorPersistenceService subjectMonitorPersistenceService = ConversationContext.getBean(SubjectMonitorPersistenceService.class);

    private static final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);


    public static void onQueryFinish(TaskContext context, QuerySentence querySentence, String subjectId,
                                     UserAuthority userAuthority, AIChatResultDTO aiChatResultDTO) {
        // The context's session is cast to ConversationChatSession, and any other type throws
        // ClassCastException.
        ConversationChatSession conversationSession = (ConversationChatSession) context.getSession();
        ConversationChatSession sessionInCache = sessionService.getConversationChatSession(conversationSession.getSessionId());
        // When the cache holds a session for this id, all following updates and the final save use
        // that cached instance.
        if (sessionInCache != null) {
            conversationSession = sessionInCache;
        }
        //设置主题状态为正常
        conversationSession.getHistoryRoundByQueryId(context.getQueryId()).ifPresent(conversationHistoryRound -> conversationHistoryRound.setSubjectStatus(ConversationHistorySubjectStatus.NORMAL));
        // The subject is marked NORMAL before the round is updated with the sentence, subject and
        // result.
        conversationSession.updateHistoryRound(context.getQueryId(), querySentence, subjectId, aiChatResultDTO);
        // A missing context value gives an empty list, and entries without a subject id are
        // dropped before recording.
        List<DisambiguationBean> disambiguationBeans = ListUtils.emptyIfNull((List<DisambiguationBean>) context.getContextValue("disambiguationList").orElse(null))
                .stream().filter(d -> StringUtils.isNotEmpty(d.getSubjectId())).collect(Collectors.toList());
        // historyRound comes from context.getCurrentRound(), not from the session lookup above,
        // and its subject id and tag id feed the monitor record.
        ConversationHistoryRound historyRound = (ConversationHistoryRound) context.getCurrentRound();
        // The monitor query type defaults to the DataQuery name when none is set.
        String monitorQueryType = (String) context.getContextValue("monitorQueryType").orElse(ConversationQueryType.DataQuery.name());
        // conversationStartTime is read with Optional.get(), so a missing value throws
        // NoSuchElementException.
        subjectMonitorPersistenceService.recordMonitorQuery(querySentence, userAuthority,
                aiChatResultDTO, monitorQueryType, historyRound.getSubjectId(),
                (Long) context.getContextValue("conversationStartTime").get(), historyRound.getTagId(),
                conversationSession.getConversationMode(), (QuotedContentDTO) context.getContextValue("quotedContent").orElse(null), disambiguationBeans);

        // Subject options are attached only when charts were resolved and this query is the
        // session's last round.
        if (!aiChatResultDTO.getResolvedCharts().isEmpty()) {
            historyRound.setResolvedCharts(aiChatResultDTO.getResolvedCharts());
            if (queryAssistant.isLastRoundQuery(context.getQueryId(), conversationSession)) {
                aiChatResultDTO.setSubjectOptions(conversationSession.getSessionContext().getSubjectOptionInfo());
            }
        }
        // The status is set to SUCCESS before the session is saved, so the persisted history
        // carries it.
        historyRound.setStatus(QueryStatus.SUCCESS);
        subjectMonitorPersistenceService.recordEmptyDataMonitorRecordIfNecessary(context.getQueryId(), aiChatResultDTO, userAuthority);
        sessionHistoryService.saveSessionContextAndHistoryResult(conversationSession, context.getQueryId(), aiChatResultDTO.getResolvedCharts());
        // The read status is stored as SUCCESS under the chat session id and query id.
        sessionHistoryService.addOrUpdateHistoryReadStatus(conversationSession.getChatSessionId(), context.getQueryId(), QueryStatus.SUCCESS, false, userAuthority);
    }
}
