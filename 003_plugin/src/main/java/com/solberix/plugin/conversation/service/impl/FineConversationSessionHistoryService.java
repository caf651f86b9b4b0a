/*
 * Reads and writes conversation session history: the per-user list of history items, per-query
 * round snapshots, chart BI results stored apart from the rounds, and per-session read-status
 * records. Most repository reads are submitted to a reader thread pool and awaited through
 * ConcurrentUtils.futureGetWithTimeout. Most writes are handed to a writer pool with execute, so
 * the caller returns before the row is stored. Chart data is persisted under a name built from
 * session, query and chart ids, and merged back into chart DTOs when round snapshots are rebuilt.
 * Several update methods read a stored round, change one part of its serialized result and queue
 * the whole record back.
 */
package com.solberix.plugin.conversation.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.plugin.ai.base.session.QueryStatus;
import com.solberix.plugin.conversation.bean.history.SessionHistoryItemRecordBean;
import com.solberix.plugin.conversation.bean.history.SessionHistoryReadStatusRecordBean;
import com.solberix.plugin.conversation.bean.history.SessionHistoryRoundRecordBean;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.config.HistoryConfig;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.bean.StreamReportBuffer;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionTabType;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import com.solberix.plugin.conversation.dto.history.SessionHistoryInfoDTO;
import com.solberix.plugin.conversation.dto.history.SessionHistoryItemsDTO;
import com.solberix.plugin.conversation.dto.history.SessionHistoryReadStatusDTO;
import com.solberix.plugin.conversation.dto.history.SessionHistoryRoundDTO;
import com.solberix.plugin.conversation.exception.history.SessionHistoryItemCountExceededError;
import com.solberix.plugin.conversation.exception.history.SessionHistoryItemDeleteError;
import com.solberix.plugin.conversation.exception.history.SessionHistoryItemUpdateError;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.HistoryBIResultPersistence;
import com.solberix.plugin.conversation.repository.SessionHistoryQueryRepo;
import com.solberix.plugin.conversation.repository.SessionHistoryReadStatusRepo;
import com.solberix.plugin.conversation.repository.SessionHistoryRepo;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationHistorySnapshot;
import com.solberix.plugin.conversation.session.history.result.HistoryRoundAttributionResult;
import com.solberix.plugin.conversation.session.history.result.HistoryRoundQueryDataResult;
import com.solberix.plugin.conversation.session.history.util.ConversationHistoryConverter;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.plugin.conversation.util.HistoryObjectMapper;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineConversationSessionHistoryService implements ConversationSessionHistoryService {

    /**
     * All collaborators are resolved once, when the instance is built, so ConversationContext must
     * already be able to supply these beans at that point.
     */
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);

    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);

    private final SessionHistoryRepo sessionHistoryRepo = ConversationContext.getBean(SessionHistoryRepo.class);

    private final SessionHistoryQueryRepo sessionHistoryQueryRepo = ConversationContext.getBean(SessionHistoryQueryRepo.class);

    private final SessionHistoryReadStatusRepo sessionHistoryReadStatusRepo = ConversationContext.getBean(SessionHistoryReadStatusRepo.class);

    /**
     * The cast ties this field to the concrete persistence registered under HISTORY_BI_RESULT. It
     * holds chart BI results named by getBIResultPersistName, and deleteHistoryItems removes them
     * by session id.
     */
    private final HistoryBIResultPersistence historyBIResultPersistence = (HistoryBIResultPersistence) ConversationPersistenceManager.HISTORY_BI_RESULT.getPersistence();

    /**
     * Reads go through this pool and the caller blocks on the future with a timeout. The
     * read-status lookup in confirmHistoryReadStatus and the BI result lookups are the exceptions:
     * they run directly on the caller's thread.
     */
    private final ConversationThreadPool sessionHistoryReaderThreadPool = ConversationThreadPoolManager.SESSION_HISTORY_READER.getConversationTreadPool();

    /**
     * Tasks are queued with execute and never awaited. A failure inside a queued task happens on a
     * pool thread and does not reach the try/catch blocks of the method that queued it.
     */
    private final ConversationThreadPool sessionHistoryWriterThreadPool = ConversationThreadPoolManager.SESSION_HISTORY_WRITER.getConversationTreadPool();

    @Override
    public SessionHistoryItemsDTO getHistoryItemsInfoByUserId(UserAuthority userAuthority) {
        // The item records are read for this user on the reader pool, and the caller waits for
        // them with a timeout.
        Future<List<SessionHistoryItemRecordBean>> future = sessionHistoryReaderThreadPool.submit(() -> sessionHistoryRepo.getAllHistoryItemRecords(userAuthority));
        List<SessionHistoryItemRecordBean> sessionHistoryItemRecordBeans = ConcurrentUtils.futureGetWithTimeout(future);
        // Items with an empty lastQueryId are dropped. addDefaultSessionHistoryItem stores
        // lastQueryId as null, and only updateHistoryItemContext fills it in, so a session stays
        // out of this list until it has a recorded query.
        return SessionHistoryItemsDTO.fromBeans(sessionHistoryItemRecordBeans.stream().filter(record -> StringUtils.isNotEmpty(record.getLastQueryId())).collect(Collectors.toList()));
    }

    @Override
    public Optional<SessionHistoryItemRecordBean> getHistoryItem(String sessionId) {
        // The Optional comes straight from the repository, so a session with no stored item yields
        // an empty result rather than an exception.
        Future<Optional<SessionHistoryItemRecordBean>> future = sessionHistoryReaderThreadPool.submit(() -> sessionHistoryRepo.getHistoryItemRecord(sessionId));
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    @Override
    public void addDefaultSessionHistoryItem(ConversationChatSession conversationSession, UserAuthority userAuthority) {
        // Builds the complete initial record for a new session. favorite is false and lastQueryId
        // is null, which keeps the item hidden from getHistoryItemsInfoByUserId until its first
        // query is saved.
        SessionHistoryItemRecordBean sessionHistoryItemRecordBean = new SessionHistoryItemRecordBean();
        sessionHistoryItemRecordBean.setSessionId(conversationSession.getSessionId());
        sessionHistoryItemRecordBean.setUserId(userAuthority.getUserId());
        // When the session has no focusing subject, the subject id is stored as null. The tag id
        // is handled the same way on the next line.
        String subjectId = conversationSession.getFocusingSubject().map(ConversationSubjectSessionInfo::getSubjectId).orElse(null);
        sessionHistoryItemRecordBean.setSubjectId(subjectId);
        sessionHistoryItemRecordBean.setTagId(conversationSession.getTagId().orElse(null));
        sessionHistoryItemRecordBean.setAvailableSubjectIds(conversationSession.getAvailableSubjectIds());
        sessionHistoryItemRecordBean.setConversationMode(conversationSession.getConversationMode());
        sessionHistoryItemRecordBean.setFavorite(false);
        sessionHistoryItemRecordBean.setTitle(conversationSession.getTitle());
        sessionHistoryItemRecordBean.setUpdateTime(System.currentTimeMillis());
        sessionHistoryItemRecordBean.setLastQueryId(null);
        sessionHistoryItemRecordBean.setHistorySubjectIds(conversationSession.getSessionHistory().getHistorySubjectInfoIds());
        // The insert is queued, so the item may not exist yet when this method returns.
        sessionHistoryWriterThreadPool.execute(() -> sessionHistoryRepo.addHistoryItem(sessionHistoryItemRecordBean));
    }

    @Override
    public void updateHistoryItemInfo(List<SessionHistoryInfoDTO> infoDTOS, UserAuthority userAuthority) {
        // For each DTO, the in-memory session is retitled first and then a partial record is
        // queued with only id, user, favorite, title and time set. If a lookup or setTitle throws
        // partway through, the writes already queued for earlier DTOs stay queued. A
        // SessionHistoryItemUpdateError is then thrown without the cause. For example, with three
        // DTOs and a failure on the second, one write is queued and the error is raised.
        try {
            for (SessionHistoryInfoDTO infoDTO : infoDTOS) {
                ConversationChatSession session = sessionService.getConversationChatSession(infoDTO.getSessionId());
                session.setTitle(infoDTO.getTitle());
                SessionHistoryItemRecordBean sessionHistoryItemRecordBean = new SessionHistoryItemRecordBean();
                sessionHistoryItemRecordBean.setSessionId(infoDTO.getSessionId());
                sessionHistoryItemRecordBean.setUserId(userAuthority.getUserId());
                sessionHistoryItemRecordBean.setFavorite(infoDTO.isFavorite());
                sessionHistoryItemRecordBean.setTitle(infoDTO.getTitle());
                sessionHistoryItemRecordBean.setUpdateTime(System.currentTimeMillis());
                // The lambda captures this iteration's bean, so each queued update carries its own
                // DTO's values.
                sessionHistoryWriterThreadPool.execute(() -> sessionHistoryRepo.updateHistoryItemInfo(sessionHistoryItemRecordBean));
            }
        } catch (Exception e) {
            throw new SessionHistoryItemUpdateError();
        }
    }

    @Override
    public void updateHistoryItemContext(ConversationChatSession conversationSession, String lastQueryId) {
        // Queues a context refresh for the item, keyed by getChatSessionId. Only exceptions raised
        // while building the record become SessionHistoryItemUpdateError; the queued write is not
        // covered.
        try {
            SessionHistoryItemRecordBean sessionHistoryItemRecordBean = new SessionHistoryItemRecordBean();
            String subjectId = conversationSession.getFocusingSubject().map(ConversationSubjectSessionInfo::getSubjectId).orElse(null);
            sessionHistoryItemRecordBean.setSessionId(conversationSession.getChatSessionId());
            sessionHistoryItemRecordBean.setConversationMode(conversationSession.getConversationMode());
            sessionHistoryItemRecordBean.setTitle(conversationSession.getTitle());
            sessionHistoryItemRecordBean.setTagId(conversationSession.getTagId().orElse(null));
            sessionHistoryItemRecordBean.setAvailableSubjectIds(conversationSession.getAvailableSubjectIds());
            sessionHistoryItemRecordBean.setSubjectId(subjectId);
            sessionHistoryItemRecordBean.setUpdateTime(System.currentTimeMillis());
            // Storing lastQueryId is what makes the item appear in getHistoryItemsInfoByUserId.
            sessionHistoryItemRecordBean.setLastQueryId(lastQueryId);
            Optional<AIRankSubjectResult> aiRankSubjectResult = conversationSession.getSessionContext().getAiRankSubjectResult();
            // The rank-subject result is set only when the session context holds one; otherwise
            // the bean field is left unset.
            aiRankSubjectResult.ifPresent(sessionHistoryItemRecordBean::setAiRankSubjectResult);
            List<String> historySubjectIds = conversationSession.getSessionHistory().getHistorySubjectInfoIds();
            // History subject ids are copied only when the list is non-empty, so an empty list
            // leaves the bean field unset.
            if (CollectionUtils.isNotEmpty(historySubjectIds)) {
                sessionHistoryItemRecordBean.setHistorySubjectIds(historySubjectIds);
            }
            sessionHistoryWriterThreadPool.execute(() -> sessionHistoryRepo.updateHistoryItemContext(sessionHistoryItemRecordBean));
        } catch (Exception e) {
            throw new SessionHistoryItemUpdateError();
        }
    }

    @Override
    public void deleteHistoryItems(List<String> sessionIds, boolean needToCloseSession) {
        try {
            sessionHistoryRepo.deleteHistoryItemsAndQuerySnapshots(sessionIds);
            sessionIds.forEach(historyBIResultPersistence::delete);
            // checkAndDeleteHistoryItemsExceedLimit passes false here, so pruning old items does
            // not close sessions held by the session service.
            if (needToCloseSession) {
                sessionIds.forEach(sessionId -> sessionService.closeSession(sessionId, AIFunction.CONVERSATION));
            }
            // Connector failures are logged per session and skipped, so one failing session does
            // not stop the others from closing or cause an error to be thrown.
            sessionIds.forEach(sessionId -> {
                try {
                    aiConnector.closeSession(sessionId, AIFunction.CONVERSATION);
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error("failed to close ai connector session, session id is: " + sessionId, e);
                }
            });
        } catch (Exception e) {
            throw new SessionHistoryItemDeleteError();
        }
    }

    @Override
    public void checkAndDeleteHistoryItemsExceedLimit(UserAuthority userAuthority) {
        Future<Long> future = sessionHistoryReaderThreadPool.submit(() -> sessionHistoryRepo.countNonEmptyHistoryItemsByUserId(userAuthority));
        Long currentSessionItemCount = ConcurrentUtils.futureGetWithTimeout(future);
        int maxSessionItem = HistoryConfig.getInstance().getMaxSessionItem();
        if (currentSessionItemCount >= maxSessionItem) {
            int sessionToDeleteCount = (int) (currentSessionItemCount - maxSessionItem + 1);
            Future<List<SessionHistoryItemRecordBean>> ItemRecordFuture = sessionHistoryReaderThreadPool.submit(() -> sessionHistoryRepo.getInactiveHistoryItemRecords(sessionToDeleteCount, userAuthority));
            List<SessionHistoryItemRecordBean> recordBeans = ConcurrentUtils.futureGetWithTimeout(ItemRecordFuture);
            // If the repository offers no inactive items to delete, the limit cannot be enforced
            // and SessionHistoryItemCountExceededError is thrown. If it returns fewer than
            // requested, only those are deleted.
            if (!CollectionUtils.isNotEmpty(recordBeans)) {
                throw new SessionHistoryItemCountExceededError();
            }
            // Items are deleted one session at a time, so a SessionHistoryItemDeleteError on one
            // item stops deletion of the ones after it.
            recordBeans.forEach(recordBean -> deleteHistoryItems(Collections.singletonList(recordBean.getSessionId()), false));
        }
    }

    @Override
    public List<String> getHistoryQueryIds(String sessionId) {
        // Returns the session's query ids as the repository gives them, waiting on the reader pool
        // with a timeout.
        Future<List<String>> future = sessionHistoryReaderThreadPool.submit(() -> sessionHistoryQueryRepo.getHistoryQueryIds(sessionId));
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    @Override
    public List<SessionHistoryRoundRecordBean> getAllHistoryRoundRecords(String sessionId) {
        // Returns the raw round records for the session without conversion.
        Future<List<SessionHistoryRoundRecordBean>> future = sessionHistoryReaderThreadPool.submit(() -> sessionHistoryQueryRepo.getAllHistoryRoundRecords(sessionId));
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    @Override
    public List<SessionHistoryRoundDTO> getHistoryRoundSnapshots(String sessionId, List<String> queryIds) {
        List<SessionHistoryRoundDTO> historyRoundDTOS = new ArrayList<>();
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(sessionId);
        queryIds.forEach(queryId -> {
            try {
                Optional<ConversationHistoryRound> historyRoundOpt = conversationSession.getHistoryRoundByQueryId(queryId);
                if (historyRoundOpt.isPresent()) {
                    ConversationHistoryRound historyRound = historyRoundOpt.get();
                    SessionHistoryRoundDTO historyRoundDTO = ConversationHistoryConverter.convertHistoryRoundToDTO(historyRound);
                    // Only successful rounds get their stored chart data. A chart with nothing
                    // persisted under its name keeps whatever data the converter gave it.
                    if (historyRoundDTO.getStatus() == QueryStatus.SUCCESS) {
                        historyRoundDTO.getChatResult().getResolvedCharts().forEach(chart -> {
                            Optional<JSONObject> biResult = historyBIResultPersistence.get(getBIResultPersistName(sessionId, queryId, chart.getChartId()));
                            biResult.ifPresent(chart::setData);
                        });
                    }
                    historyRoundDTOS.add(historyRoundDTO);
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("failed to build history round dto for queryId: " + queryId, e);
            }
        });
        return historyRoundDTOS;
    }

    @Override
    public void saveHistorySnapshot(String sessionId, ConversationHistorySnapshot historySnapshot) {
        try {
            SessionHistoryRoundRecordBean sessionHistoryRoundRecordBean = ConversationHistoryConverter.convertHistorySnapshotToRecord(sessionId, historySnapshot);
            sessionHistoryWriterThreadPool.execute(() -> sessionHistoryQueryRepo.addOrUpdateHistorySnapshot(sessionHistoryRoundRecordBean));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void saveHistorySnapshotError(String sessionId, String queryId, String errorCode, String errorMsg) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(sessionId);
        SessionHistoryRoundRecordBean sessionHistoryRoundRecordBean = new SessionHistoryRoundRecordBean();
        sessionHistoryRoundRecordBean.setQueryId(queryId);
        sessionHistoryRoundRecordBean.setSessionId(sessionId);
        sessionHistoryRoundRecordBean.setErrorCode(errorCode);
        sessionHistoryRoundRecordBean.setErrorMsg(errorMsg);
        sessionHistoryRoundRecordBean.setQueryStatus(QueryStatus.FAILED);
        sessionHistoryRoundRecordBean.setUpdateTime(System.currentTimeMillis());
        conversationSession.getHistoryRoundByQueryId(queryId).ifPresent(round -> sessionHistoryRoundRecordBean.setOriginQuery(round.getOriginQuery()));
        sessionHistoryWriterThreadPool.execute(() -> sessionHistoryQueryRepo.addOrUpdateHistorySnapError(sessionHistoryRoundRecordBean));
    }

    @Override
    public void persistHistoryBIResult(String sessionId, String queryId, List<AIResolvedChartDTO> charts) {
        for (AIResolvedChartDTO aiResolvedChartDTO : charts) {
            BIResult biResult = aiResolvedChartDTO.getOriginData();
            historyBIResultPersistence.persist(JSONObject.from(biResult), getBIResultPersistName(sessionId, queryId, aiResolvedChartDTO.getChartId()));
        }
    }

    /**
     * Example: session "s1", query "q7" and chart "c2" give "s1/q7_c2" where File.separator is
     * "/". Every chart of a session therefore shares the session id as its prefix.
     */
    private String getBIResultPersistName(String sessionId, String queryId, String chartId) {
        return sessionId + File.separator + queryId + "_" + chartId;
    }

    @Override
    public void updateHistoryQueryStatus(String queryId, QueryStatus queryStatus) {
        SessionHistoryRoundRecordBean sessionHistoryRoundRecordBean = new SessionHistoryRoundRecordBean();
        sessionHistoryRoundRecordBean.setQueryId(queryId);
        sessionHistoryRoundRecordBean.setQueryStatus(queryStatus);
        sessionHistoryRoundRecordBean.setUpdateTime(System.currentTimeMillis());
        sessionHistoryWriterThreadPool.execute(() -> sessionHistoryQueryRepo.updateHistoryQueryStatus(sessionHistoryRoundRecordBean));
    }

    @Override
    public void updateAttributionTableSnapshot(String sessionId, String queryId, AttributionSortedTablesDTO attributionSortedTablesDTO, AttributionTabType attributionTabType) {
        Future<List<SessionHistoryRoundRecordBean>> future = sessionHistoryReaderThreadPool.submit(() -> sessionHistoryQueryRepo.getHistoryRoundRecordsByQueryIds(sessionId, Collections.singletonList(queryId)));
        SessionHistoryRoundRecordBean sessionHistoryRoundRecordBean = ConcurrentUtils.futureGetWithTimeout(future).get(0);
        // Rounds without a stored attribution result are left untouched. Otherwise the JSON is
        // read, only the table for the given tab type is replaced, and the whole result is
        // serialized and queued back.
        if (sessionHistoryRoundRecordBean.getAttributionResult() != null) {
            HistoryRoundAttributionResult attributionResult = HistoryObjectMapper.read(sessionHistoryRoundRecordBean.getAttributionResult(), HistoryRoundAttributionResult.class);
            attributionResult.setAttributionTableByType(attributionSortedTablesDTO, attributionTabType);
            sessionHistoryRoundRecordBean.setAttributionResult(HistoryObjectMapper.writeValueAsString(attributionResult));
            sessionHistoryWriterThreadPool.execute(() -> sessionHistoryQueryRepo.updateAttributionSnapshot(sessionHistoryRoundRecordBean));
        }
    }

    @Override
    public void updateAttributionDecompositionNodeSnapshot(String sessionId, String queryId, AttributionDecompositionNodeDTO attributionDecompositionNodeDTO) {
        Future<List<SessionHistoryRoundRecordBean>> future = sessionHistoryReaderThreadPool.submit(() -> sessionHistoryQueryRepo.getHistoryRoundRecordsByQueryIds(sessionId, Collections.singletonList(queryId)));
        SessionHistoryRoundRecordBean sessionHistoryRoundRecordBean = ConcurrentUtils.futureGetWithTimeout(future).get(0);
        if (sessionHistoryRoundRecordBean.getAttributionResult() != null) {
            HistoryRoundAttributionResult attributionResult = HistoryObjectMapper.read(sessionHistoryRoundRecordBean.getAttributionResult(), HistoryRoundAttributionResult.class);
            attributionResult.setAttributionDecompositionNodeDTO(attributionDecompositionNodeDTO);
            sessionHistoryRoundRecordBean.setAttributionResult(HistoryObjectMapper.writeValueAsString(attributionResult));
            sessionHistoryWriterThreadPool.execute(() -> sessionHistoryQueryRepo.updateAttributionSnapshot(sessionHistoryRoundRecordBean));
        }
    }

    @Override
    public void updateAnalysisReportSnapshot(String queryId, StreamReportBuffer streamReportBuffer, QueryStatus queryStatus) {
        SessionHistoryRoundRecordBean sessionHistoryRoundRecordBean = new SessionHistoryRoundRecordBean();
        sessionHistoryRoundRecordBean.setQueryId(queryId);
        sessionHistoryRoundRecordBean.setReport(ConversationHistoryConverter.encodeStreamReportUnicode(streamReportBuffer));
        sessionHistoryRoundRecordBean.setQueryStatus(queryStatus);
        sessionHistoryWriterThreadPool.execute(() -> sessionHistoryQueryRepo.updateAnalysisReportSnapshot(sessionHistoryRoundRecordBean));
    }

    @Override
    public void updateConclusionSnapshot(String sessionId, String queryId, ConclusionDTO conclusionDTO) {
        Future<List<SessionHistoryRoundRecordBean>> future = sessionHistoryReaderThreadPool.submit(() -> sessionHistoryQueryRepo.getHistoryRoundRecordsByQueryIds(sessionId, Collections.singletonList(queryId)));
        SessionHistoryRoundRecordBean sessionHistoryRoundRecordBean = ConcurrentUtils.futureGetWithTimeout(future).get(0);
        if (sessionHistoryRoundRecordBean.getQueryDataResult() != null) {
            ConversationHistoryRound conversationHistoryRound = ConversationHistoryConverter.convertRecordToHistoryRound(sessionHistoryRoundRecordBean);
            conversationHistoryRound.setConclusion(ConversationHistoryConverter.encodeConclusionUnicode(conclusionDTO));
            ConversationHistorySnapshot conversationHistorySnapshot = ConversationHistoryConverter.convertHistoryRoundToSnapshot(conversationHistoryRound);
            SessionHistoryRoundRecordBean updatedHistoryRound = ConversationHistoryConverter.convertHistorySnapshotToRecord(sessionId, conversationHistorySnapshot);
            sessionHistoryWriterThreadPool.execute(() -> sessionHistoryQueryRepo.addOrUpdateHistorySnapshot(updatedHistoryRound));
        }
    }

    @Override
    public void confirmSubjectDisambiguationSnapshot(String sessionId, String queryId) {
        Future<List<SessionHistoryRoundRecordBean>> future = sessionHistoryReaderThreadPool.submit(() -> sessionHistoryQueryRepo.getHistoryRoundRecordsByQueryIds(sessionId, Collections.singletonList(queryId)));
        List<SessionHistoryRoundRecordBean> recordBeans = ConcurrentUtils.futureGetWithTimeout(future);
        if (CollectionUtils.isNotEmpty(recordBeans)) {
            SessionHistoryRoundRecordBean recordBean = recordBeans.get(0);
            if (recordBean.getQueryDataResult() != null) {
                HistoryRoundQueryDataResult dataQueryResult = HistoryObjectMapper.read(recordBean.getQueryDataResult(), HistoryRoundQueryDataResult.class);
                dataQueryResult.setSubjectOptions(null);
                recordBean.setQueryDataResult(HistoryObjectMapper.writeValueAsString(dataQueryResult));
                recordBean.setUpdateTime(System.currentTimeMillis());
                sessionHistoryWriterThreadPool.execute(() -> sessionHistoryQueryRepo.addOrUpdateHistorySnapshot(recordBean));
            }
        }
    }

    @Override
    public void saveSessionContextAndHistoryResult(ConversationChatSession conversationSession, String queryId, List<AIResolvedChartDTO> charts) {
        Optional<ConversationHistoryRound> historyRoundOpt = conversationSession.getHistoryRoundByQueryId(queryId);
        if (historyRoundOpt.isPresent()) {
            ConversationHistoryRound historyRound = historyRoundOpt.get();
            this.updateHistoryItemContext(conversationSession, queryId);
            this.persistHistoryBIResult(conversationSession.getSessionId(), queryId, charts);
            // The cast relies on toSnapshot returning a ConversationHistorySnapshot for this round
            // type; any other type throws ClassCastException here.
            this.saveHistorySnapshot(conversationSession.getSessionId(), (ConversationHistorySnapshot) historyRound.toSnapshot());
        }

    }

    @Override
    public void saveSessionContextAndHistoryResultError(ConversationChatSession conversationSession, String queryId, String errorCode, String errorMsg) {
        this.updateHistoryItemContext(conversationSession, queryId);
        this.saveHistorySnapshotError(conversationSession.getSessionId(), queryId, errorCode, errorMsg);
    }

    @Override
    public SessionHistoryReadStatusDTO getAllHistorySessionReadStatus(UserAuthority userAuthority) {
        Future<List<SessionHistoryReadStatusRecordBean>> future = sessionHistoryReaderThreadPool.submit(() -> sessionHistoryReadStatusRepo.getAllHistoryReadStatusRecords(userAuthority));
        List<SessionHistoryReadStatusRecordBean> readStatusRecordBeans = ConcurrentUtils.futureGetWithTimeout(future);
        return SessionHistoryReadStatusDTO.fromBeans(readStatusRecordBeans);
    }

    @Override
    public void addOrUpdateHistoryReadStatus(String sessionId, String queryId, QueryStatus queryStatus, boolean isRead, UserAuthority userAuthority) {
        SessionHistoryReadStatusRecordBean recordBean = new SessionHistoryReadStatusRecordBean();
        recordBean.setSessionId(sessionId);
        recordBean.setLastQueryId(queryId);
        recordBean.setLastQueryStatus(queryStatus);
        recordBean.setRead(isRead);
        recordBean.setUserId(userAuthority.getUserId());
        recordBean.setUpdateTime(System.currentTimeMillis());
        sessionHistoryWriterThreadPool.execute(() -> sessionHistoryReadStatusRepo.addOrUpdateHistoryReadStatusRecord(recordBean));
    }

    @Override
    public void confirmHistoryReadStatus(String sessionId, @Nullable String queryId) {
        if (StringUtils.isNotEmpty(queryId)) {
            SessionHistoryReadStatusRecordBean recordBean = sessionHistoryReadStatusRepo.getHistoryReadStatusRecord(sessionId);
            if (recordBean == null || StringUtils.isEmpty(recordBean.getLastQueryId()) || !StringUtils.equals(recordBean.getLastQueryId(), queryId)) {
                return;
            }
        }
        sessionHistoryWriterThreadPool.execute(() -> sessionHistoryReadStatusRepo.confirmHistoryReadStatusRecord(sessionId));
    }

    @Override
    public void deleteHistoryReadStatusIfRead(String sessionId) {
        // The delete is queued. Whether a row is removed is decided by the repository's read-state
        // condition at the time the task runs.
        sessionHistoryWriterThreadPool.execute(() -> sessionHistoryReadStatusRepo.deleteSessionHistoryReadStatusIfRead(sessionId));
    }
}
