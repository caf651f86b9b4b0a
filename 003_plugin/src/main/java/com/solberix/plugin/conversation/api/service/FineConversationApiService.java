/*
 * Implements the session chat contract by delegating to conversation services that are looked up
 * from ConversationContext when the class is built. chat sends a mode of "smart" (case ignored) to
 * a blocking wait on a streamed request, and any other mode to speedChat, which resolves the
 * question directly. speedChat registers a history round as PROCESSING before resolving. On
 * success it updates that round, records monitoring and saves the result as SUCCESS; on an
 * exception it records the error, marks the round FAILED and rethrows. The session object returned
 * by sessionService is the shared state that both the history calls and the monitoring calls read
 * and change.
 */
package com.solberix.plugin.conversation.api.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.dto.reponse.ChatStreamRequestDTO;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.monitor.record.QueryType;
import com.solberix.plugin.ai.base.session.QueryStatus;
import com.solberix.plugin.conversation.api.exception.ApiSubjectIdAndQueryAbsentError;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.common.ConversationWebErrorInfoDTO;
import com.solberix.plugin.conversation.service.ChartTypeService;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.SubjectMonitorPersistenceService;
import com.solberix.plugin.conversation.service.SyncStreamChatService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationHistorySnapshot;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.type.ResponseStrategy;
import com.solberix.plugin.conversation.util.ConversationErrorUtil;
import com.solberix.utils.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps no state of its own beyond the six service references; each call finds its session by id.
 */
@AutoBind
public class FineConversationApiService implements ConversationApiService {

    private final ChatService chatService;
    private final ConversationSessionService sessionService;
    private final SyncStreamChatService syncStreamChatService;
    private final ChartTypeService chartTypeService;
    private final SubjectMonitorPersistenceService subjectMonitorPersistenceService;
    private final ConversationSessionHistoryService sessionHistoryService;

    /**
     * Each collaborator is looked up once, here at construction, not on every call.
     */
    public FineConversationApiService() {
        this.chatService = ConversationContext.getBean(ChatService.class);
        this.sessionService = ConversationContext.getBean(ConversationSessionService.class);
        this.syncStreamChatService = ConversationContext.getBean(SyncStreamChatService.class);
        this.chartTypeService = ConversationContext.getBean(ChartTypeService.class);
        this.subjectMonitorPersistenceService = ConversationContext.getBean(SubjectMonitorPersistenceService.class);
        this.sessionHistoryService = ConversationContext.getBean(ConversationSessionHistoryService.class);
    }

    @Override
    public SessionDTO openSession(@Nullable String query, @Nullable String subjectId, boolean dcMode, UserAuthority userAuthority) {
        // In dc mode subjectId is ignored and the session is opened from the query with the fixed
        // "public" value; the null check below is skipped, so a null query is passed straight
        // through.
        if (dcMode) {
            // 独立会话仅支持接收query参数
            return sessionService.openSessionByQuery(query, "public", userAuthority);
        }
        // 非独立会话支持query或subjectId参数
        if (query == null && subjectId == null) {
            throw new ApiSubjectIdAndQueryAbsentError();
        }


        // When both values are given, subjectId wins and the query is dropped; e.g. query="sales"
        // with subjectId="s1" opens the session by subject s1.
        if (subjectId != null) {
            return sessionService.openSessionBySubjectId(subjectId, userAuthority);
        } else {
            // query is non-null here, since the check above ruled out both being null; the second
            // argument is null instead of "public".
            return sessionService.openSessionByQuery(query, null, userAuthority);
        }
    }

    @Override
    public AIChatResultDTO chat(@Nullable QuerySentence sentence, @Nullable String query, String chatSessionId, UserAuthority userAuthority, String mode) {
        // Null or any value other than "smart" falls through to speedChat; e.g. "SMART" matches,
        // while "fast" does not.
        if (StringUtils.equalsIgnoreCase(mode, "smart")) {
            return this.smartChat(sentence, query, chatSessionId, userAuthority);
        }
        return this.speedChat(sentence, query, chatSessionId, userAuthority);
    }

    private AIChatResultDTO smartChat(QuerySentence sentence, String query, String chatSessionId, UserAuthority userAuthority) {
        // A query carried inside the sentence overrides the loose query argument; the argument is
        // used only when there is no sentence or the sentence has no query.
        query = sentence != null && sentence.getQuery() != null ? sentence.getQuery() : query;
        // A missing sentence is built from the chosen query; unlike speedChat there is no null
        // check here, so both inputs may be null.
        sentence = sentence != null ? sentence : QuerySentence.createSimpleSentence(query);
        // 构建异步chat请求参数
        ChatStreamRequestDTO streamRequest = constructAPIStreamRequestDTO(chatSessionId, query, sentence);
        // 同步执行情况，异步等待结果，异步转同步返回给调用方
        Optional<AIChatResultDTO> chatResult =
                this.syncStreamChatService.executeAndWait(streamRequest, userAuthority);
        // An empty Optional yields a blank result object rather than null.
        return chatResult.orElse(new AIChatResultDTO());
    }

    @NotNull
    private static ChatStreamRequestDTO constructAPIStreamRequestDTO(String chatSessionId, String query, QuerySentence sentence) {
        // Two fixed params are added to the built request: the GROUP_TABLE chart type by name and
        // the API_CALL monitor query type, the same values speedChat uses.
        final ChatStreamRequestDTO streamRequest = SyncStreamChatService.buildRequest(query, sentence, chatSessionId);
        streamRequest.getParams().put("chartType", ChartType.GROUP_TABLE.name());
        streamRequest.getParams().put("monitorQueryType", QueryType.API_CALL.getValue());
        return streamRequest;
    }

    /**
     * 快速模式对话：确定本次检索所用的句式和业务包id，解析问题并记录历史与监控
     */
    public AIChatResultDTO speedChat(@Nullable QuerySentence sentence, @Nullable String query, String chatSessionId, UserAuthority userAuthority) {
        // Unlike smartChat, this path rejects a call that has neither a sentence nor a query.
        if (sentence == null && query == null) {
            throw new ApiSubjectIdAndQueryAbsentError();
        }
        String planSource = "speed";
        // queryId is a fresh random UUID that keys the history round, the read status and the
        // monitoring records for this one question.
        String queryId = UUID.randomUUID().toString();

        // startTime is passed to both the success and the error monitoring records.
        long startTime = System.currentTimeMillis();
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        // 默认为当前焦点业务包id，句式不可编辑且带有subjectId时使用句式中的subjectId
        String subjectId = sentence != null && !sentence.isEditable() && sentence.getSubjectId() != null ? sentence.getSubjectId() : conversationSession.getConversationSubjectInfoByFocusSubject().getSubjectId();
        sentence = sentence != null ? sentence : QuerySentence.createSimpleSentence(query, subjectId);
        // Only the first round of a session sets the title, cut to at most 30 characters; e.g. a
        // 45-character question keeps its first 30, while a 12-character one is kept whole.
        if (conversationSession.getHistoryRoundList().isEmpty()) {
            String queryText = sentence.getQuery();
            if (StringUtils.isNotEmpty(queryText)) {
                conversationSession.setTitle(queryText.substring(0, Math.min(queryText.length(), 30)));

            }
        }


        // The round is registered before resolving, so a failure below still finds a current round
        // to mark as failed.
        this.addHistoryInfo(chatSessionId, userAuthority, conversationSession, queryId, sentence);

        try {
            // Resolution runs in speed mode with the grammar strategy, the GROUP_TABLE chart type
            // and an empty list; the true flag and the trailing nulls are passed as they are.
            AIChatResultDTO aiChatResultDTO = this.chatService.resolveQuestion(sentence, chatSessionId, userAuthority, true, queryId, "speed", ResponseStrategy.GRAMMAR, subjectId, Collections.emptyList(), ChartType.GROUP_TABLE.name(), AIFunction.CONVERSATION, null, null);
            // A null result skips every history and monitoring update and is returned as null,
            // which leaves the round's read status at PROCESSING.
            if (aiChatResultDTO != null) {
                // The round is credited to the first resolved chart's subject when any chart
                // exists; otherwise it goes to the subject chosen above.
                String roundSubjectId = CollectionUtils.isNotEmpty(aiChatResultDTO.getResolvedCharts()) ?
                        aiChatResultDTO.getResolvedCharts().get(0).getSubjectId() :
                        subjectId;
                conversationSession.updateHistoryRound(queryId, sentence, roundSubjectId, aiChatResultDTO);
                if (CollectionUtils.isNotEmpty(aiChatResultDTO.getResolvedCharts())) {
                    // Query monitoring is recorded only when at least one chart was resolved, and
                    // it uses the original subjectId rather than roundSubjectId.
                    subjectMonitorPersistenceService.recordMonitorQuery(sentence, userAuthority, aiChatResultDTO, QueryType.API_CALL.getValue(), subjectId, startTime, conversationSession.getTagId().orElse(null), planSource, null, null);
                }

                subjectMonitorPersistenceService.recordEmptyDataMonitorRecordIfNecessary(queryId, aiChatResultDTO, userAuthority);

                // A null chart list is saved as an empty list.
                sessionHistoryService.saveSessionContextAndHistoryResult(conversationSession, queryId, aiChatResultDTO.getResolvedCharts() != null ? aiChatResultDTO.getResolvedCharts() : Collections.emptyList());
                sessionHistoryService.addOrUpdateHistoryReadStatus(chatSessionId, queryId, QueryStatus.SUCCESS, false, userAuthority);
            }
            return aiChatResultDTO;
        } catch (Exception e) {
            // The error code and message come from the converted error info, but the monitoring
            // record takes the raw exception message.
            ConversationWebErrorInfoDTO webErrorInfoDTO = ConversationErrorUtil.getWebErrorInfoFromException(e);
            subjectMonitorPersistenceService.recordErrorMonitorQuery(sentence, userAuthority, queryId, QueryType.API_CALL.getValue(), conversationSession, webErrorInfoDTO.getErrorCode(), e.getMessage(), startTime);
            // The round added in addHistoryInfo is closed as failed, the error is saved and the
            // read status is set to FAILED before the exception is rethrown to the caller.
            conversationSession.getSessionHistory().getCurrentRound().ifPresent(r -> {
                r.completeWithFailure(webErrorInfoDTO.getErrorCode(), webErrorInfoDTO.getErrorMessage());
            });
            this.sessionHistoryService.saveSessionContextAndHistoryResultError(conversationSession, queryId, webErrorInfoDTO.getErrorCode(), webErrorInfoDTO.getErrorMessage());
            this.sessionHistoryService.addOrUpdateHistoryReadStatus(chatSessionId, queryId, QueryStatus.FAILED, false, userAuthority);

            throw e;
        }
    }

    /**
     * Adds a new speed/grammar round, clears any intent classification left over from earlier,
     * snapshots the new round, stores its context and marks it PROCESSING; speedChat calls this
     * before resolving.
     */
    private void addHistoryInfo(String chatSessionId, UserAuthority userAuthority, ConversationChatSession conversationSession, String queryId, QuerySentence finalSentence) {
        conversationSession.addHistoryRound(new ConversationHistoryRound(queryId, finalSentence, "speed", ResponseStrategy.GRAMMAR));
        conversationSession.getSessionContext().setIntentClassifyInfo(null);
        conversationSession.getCurrentRound().ifPresent(f -> {
            this.sessionHistoryService.saveHistorySnapshot(chatSessionId, (ConversationHistorySnapshot) f.toSnapshot());
        });
        this.sessionHistoryService.updateHistoryItemContext(conversationSession, queryId);
        this.sessionHistoryService.addOrUpdateHistoryReadStatus(chatSessionId, queryId, QueryStatus.PROCESSING, false, userAuthority);
    }

    @Override
    public ChartType getChartType(Intention intention) {
        // The intention status is always INTENT_PASS here, so only the intention itself varies.
        return this.chartTypeService.getChartType(IntentionStatus.INTENT_PASS, intention);
    }

    @Override
    public void closeSession(String chatSessionId) {
        this.sessionService.closeSession(chatSessionId);
    }
}
