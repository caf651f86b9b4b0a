/*
 * Serves agent sessions by combining the cache in AgentSessionManager, the database rows of
 * DoraSessionRepo and the conversation threads held by the agent-core bridge. Lookups try the
 * cache first and, on a miss, rebuild the session from its database row and put it back into the
 * cache. The two-argument getSession also checks that the requesting user owns the session and
 * returns null if not. Metadata writes update the cache before the database, and database failures
 * are logged rather than thrown. History calls check access, reset unread counts in the
 * scheduled-push mapping, fetch the thread from the bridge and strip thread data and
 * loop-detection messages. Deletion removes the cache entry, the push mapping, the database row
 * and the bridge thread, in that order.
 */
package com.solberix.plugin.dora.agent.service.session.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.FineAgentSession;
import com.solberix.plugin.dora.agent.entity.ScheduledPushConversationMappingEntity;
import com.solberix.plugin.dora.agent.entity.session.DoraSessionEntity;
import com.solberix.plugin.dora.agent.repository.DoraSessionRepo;
import com.solberix.plugin.dora.agent.repository.ScheduledPushConversationMappingRepo;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeDisplayMessageUtils;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeDisplayMessage;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunMessageEvent;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunMessagesResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThread;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadCheckPoint;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadDeleteResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadHistory;
import com.solberix.plugin.dora.agent.service.dto.QueryResourceReferenceDTO;
import com.solberix.plugin.dora.agent.service.dto.SessionHistoryDTO;
import com.solberix.plugin.dora.agent.service.session.AgentSessionManager;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Dora 会话服务实现
 * <p>
 * 协调内存层（AgentSessionManager）和持久化层（DoraSessionRepo），
 * 自动完成缓存逐出后的 DB 加载和缓存回填。
 */
@AutoBind
public class FineDoraSessionService implements DoraSessionService {

    /** 会话名称最大长度 */
    private static final int MAX_SESSION_NAME_LENGTH = 100;
    /**
     * A history message whose trimmed content starts with this marker is removed by
     * filterLoopDetectionMessages before the history is returned.
     */
    private static final String LOOP_DETECTED_PREFIX = "[LOOP DETECTED]";

    /** 拉取 run_events 消息的条数上限 */
    private static final int HISTORY_RUN_EVENTS_LIMIT = 10000;

    /**
     * Holds live sessions. Every lookup here checks this cache before the database.
     */
    private final AgentSessionManager sessionManager;
    /**
     * Stores session metadata (id, name, owner, agent, turn, timestamps), which is used to restore
     * sessions that have left the cache.
     */
    private final DoraSessionRepo sessionRepo;
    /**
     * Owns the message threads keyed by session id. History, emptiness checks and thread deletion
     * all go through it.
     */
    private final AgentCoreBridgeConnector bridgeConnector;

    /**
     * Resolves the three collaborators from ConversationContext when the service is constructed,
     * so those beans must already be available at that point.
     */
    public FineDoraSessionService() {
        this(
                ConversationContext.getBean(AgentSessionManager.class),
                ConversationContext.getBean(DoraSessionRepo.class),
                ConversationContext.getBean(AgentCoreBridgeConnector.class)
        );
    }

    /**
     * Lets code in the same package supply the collaborators directly instead of looking them up.
     */
    FineDoraSessionService(AgentSessionManager sessionManager,
                           DoraSessionRepo sessionRepo,
                           AgentCoreBridgeConnector bridgeConnector) {
        this.sessionManager = sessionManager;
        this.sessionRepo = sessionRepo;
        this.bridgeConnector = bridgeConnector;
    }

    // ========== 会话管理 ==========

    @Override
    public AgentSession createSession(UserAuthority userAuthority, String sessionId, SseEmitter sseEmitter) {
        // 指定的会话 ID 已属于其他用户时拒绝创建
        if (userAuthority != null && StringUtils.isNotBlank(sessionId)) {
            // The owner is looked up by the trimmed id, which is the id AgentSessionManager will
            // cache. A database error here comes out as IllegalStateException and stops creation
            // before anything is cached.
            String existingOwner = findSessionOwner(sessionId.trim());
            // An id with no recorded owner, or one already owned by the same user, passes, so
            // reopening your own id is allowed. Only a different owner is rejected. A null
            // authority or a blank id skips this check.
            if (existingOwner != null && !StringUtils.equals(existingOwner, userAuthority.getUserId())) {
                FineLoggerFactory.getLogger().warn("Session owner mismatch on create, sessionId={}, requestUserId={}",
                        sessionId, userAuthority.getUserId());
                throw new IllegalArgumentException("Session id already in use: " + sessionId);
            }
        }

        // 创建内存会话
        AgentSession session = sessionManager.createSession(userAuthority, sessionId, sseEmitter);

        // 持久化会话
        try {
            // A failed save is only logged. The session is still cached and returned, but once it
            // leaves the cache no database row exists from which getSession could restore it.
            sessionRepo.save(toEntity(session));
            FineLoggerFactory.getLogger().info("Dora session created and persisted, sessionId={}", sessionId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Persist new session failed, sessionId={}", sessionId, e);
        }

        return session;
    }

    /**
     * Returns the owner's user id from the cached session when it has one, otherwise from the
     * database row. Null means no owner is recorded anywhere. A database error is rethrown as
     * IllegalStateException so callers can tell "no owner" apart from "owner unknown".
     */
    private String findSessionOwner(String sessionId) {
        AgentSession cached = sessionManager.getSession(sessionId);
        // A session restored by the single-argument getSession is cached with no UserAuthority, so
        // its user id may be null and the database is consulted instead.
        if (cached != null && cached.getUserId() != null) {
            return cached.getUserId();
        }
        DoraSessionEntity entity;
        try {
            entity = sessionRepo.findById(sessionId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load session owner from db failed, sessionId={}", sessionId, e);
            throw new IllegalStateException("Load session failed: " + sessionId, e);
        }
        return entity == null ? null : entity.getUserId();
    }

    @Override
    public AgentSession getSession(String sessionId, UserAuthority userAuthority) {
        if (sessionId == null) {
            return null;
        }

        // 1. 查内存缓存
        AgentSession session = sessionManager.getSession(sessionId);
        if (session != null) {
            // On a cache hit the owner check is skipped when no authority is given. A session
            // with no user id is checked against the owner stored in the database.
            String ownerId = session.getUserId();
            // The database is only read when there is a user to check against.
            if (ownerId == null && userAuthority != null) {
                try {
                    // If the owner cannot be read, the session is withheld rather than returned
                    // unchecked.
                    ownerId = findSessionOwner(sessionId);
                } catch (IllegalStateException e) {
                    return null;
                }
            }
            // The session is returned when no authority is given, when no owner is recorded, or
            // when the ids match. For example, cached owner "u1" with requester "u2" yields null
            // and a warning.
            if (userAuthority != null && ownerId != null
                    && !StringUtils.equals(userAuthority.getUserId(), ownerId)) {
                FineLoggerFactory.getLogger().warn("Session owner mismatch, sessionId={}, requestUserId={}, sessionUserId={}",
                        sessionId, userAuthority.getUserId(), ownerId);
                return null;
            }
            return session;
        }

        // 2. 查数据库，缓存未命中时自动恢复
        try {
            // On a cache miss, an id with no row gives null.
            DoraSessionEntity entity = sessionRepo.findById(sessionId);
            if (entity == null) {
                return null;
            }

            // A row owned by another user throws inside the try, and the catch below turns that
            // into a logged null, so callers see the same result as for a missing session.
            if (!StringUtils.equals(userAuthority.getUserId(), entity.getUserId())) {
                throw new RuntimeException("User id not match");
            }

            // The rebuilt session carries the caller's authority and goes back into the cache, so
            // later lookups are served from memory.
            session = fromEntity(entity, userAuthority);
            sessionManager.putSession(session);
            FineLoggerFactory.getLogger().info("Dora session loaded from db and cached, sessionId={}", sessionId);
            return session;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load session from db failed, sessionId={}", sessionId, e);
            return null;
        }
    }

    @Override
    public AgentSession getSessionAndReloadSse(String sessionId, SseEmitter sseEmitter, UserAuthority userAuthority) {
        // Behaves exactly like getSession(sessionId, userAuthority), including the ownership
        // check.
        return getSession(sessionId, userAuthority);
    }

    @Override
    public void saveSession(AgentSession session) {
        if (session == null || session.getSessionId() == null) {
            return;
        }
        // Stores only session metadata, through the same path as saveSessionMeta.
        saveSessionMeta(session);
    }

    @Override
    public void saveSessionMeta(AgentSession session) {
        if (session == null || session.getSessionId() == null) {
            return;
        }
        // The cache is updated before the database, so the copy in memory stays current even if
        // the save below fails.
        sessionManager.putSession(session);

        try {
            // toEntity trims the name and cuts it to 100 characters before storing it. Failures
            // are logged with the session id and not rethrown.
            sessionRepo.save(toEntity(session));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "Persist session meta failed, sessionId={}", session.getSessionId());
        }
    }

    @Override
    @Deprecated
    public void persistMessages(AgentSession session) {
        // Logs the session id, or null, and stores nothing. History is read from the bridge
        // instead.
        FineLoggerFactory.getLogger().info(
                "Skip deprecated local session history persistence, sessionId={}",
                session == null ? null : session.getSessionId()
        );
    }

    @Override
    public void closeSession(String sessionId, UserAuthority userAuthority) {
        if (sessionId == null) {
            return;
        }

        // Only a cached session is checked and saved. An id that is not cached goes straight to
        // closeSession, which has nothing to invalidate.
        AgentSession session = sessionManager.getSession(sessionId);
        if (session != null) {
            // A cached session without a user id falls back to the database owner. A database
            // error there propagates as IllegalStateException and nothing is closed.
            String ownerId = session.getUserId() != null ? session.getUserId() : findSessionOwner(sessionId);
            // A session belonging to another user is left cached and unsaved, and the method
            // returns without logging.
            if (ownerId != null && !ownerId.equals(userAuthority.getUserId())) {
                return;
            }
            // 持久化会话元数据后关闭
            saveSessionMeta(session);
        }

        // Invalidating the entry fires the session's end event through the cache's removal
        // listener.
        sessionManager.closeSession(sessionId);
        FineLoggerFactory.getLogger().info("Dora session closed, sessionId={}", sessionId);
    }

    @Override
    public List<AgentSession> findByUserId(UserAuthority userAuthority) {
        if (userAuthority == null) {
            return Collections.emptyList();
        }

        try {
            // Sessions are rebuilt from database rows in repository order and are not added to the
            // cache. Any repository error yields an empty list.
            return sessionRepo.findByUserId(userAuthority.getUserId()).stream()
                    .map(entity -> fromEntity(entity, userAuthority))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find sessions by userId failed, userId={}", userAuthority, e);
            return Collections.emptyList();
        }
    }
    @Override
    public List<String> findUsedAgentIdsByUserId(UserAuthority userAuthority) {
        if (userAuthority == null || StringUtils.isBlank(userAuthority.getUserId())) {
            return Collections.emptyList();
        }

        try {
            // Blank agent ids are dropped and duplicates removed, keeping the order in which each
            // id is first seen. For example, agent ids [a, "", b, a] give [a, b].
            return sessionRepo.findByUserId(userAuthority.getUserId()).stream()
                    .map(DoraSessionEntity::getAgentId)
                    .filter(StringUtils::isNotBlank)
                    .distinct()
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find used agent ids by userId failed, userId={}", userAuthority, e);
            return Collections.emptyList();
        }
    }
    @Override
    public List<AgentSession> findByUserIdAndAgentId(UserAuthority userAuthority, String agentId) {
        if (userAuthority == null || agentId == null) {
            return Collections.emptyList();
        }

        try {
            // Sorted newest first by creation time. A null creation time counts as 0 and sorts
            // last.
            List<AgentSession> sessions = sessionRepo.findByUserIdAndAgentId(userAuthority.getUserId(), agentId).stream()
                    .map(entity -> fromEntity(entity, userAuthority))
                    .sorted(Comparator.comparingLong(
                            (AgentSession s) -> s.getCreatedAt() != null ? s.getCreatedAt() : 0L
                    ).reversed())
                    .collect(Collectors.toList());

            // Sessions with no messages in the bridge are dropped. The filter keeps the sorted
            // order.
            return filterEmptySessions(sessions);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find sessions by userId and agentId failed, userId={}, agentId={}",
                    userAuthority, agentId, e);
            return Collections.emptyList();
        }
    }

    /**
     * 过滤掉没有任何消息的空会话（通过 bridge 判断）。
     */
    private List<AgentSession> filterEmptySessions(List<AgentSession> sessions) {
        // An empty input returns at once without calling the bridge.
        if (sessions.isEmpty()) {
            return sessions;
        }
        List<String> sessionIds = sessions.stream()
                .map(AgentSession::getSessionId)
                .collect(Collectors.toList());
        Set<String> nonEmpty;
        try {
            // Only ids that the bridge reports as having messages are kept. If the bridge fails,
            // the full list is returned instead of hiding every session.
            nonEmpty = new HashSet<>(bridgeConnector.filterThreadsWithMessages(sessionIds));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Filter empty sessions via bridge failed, fallback to unfiltered list, count={}",
                    sessionIds.size(), e);
            return sessions;
        }
        return sessions.stream()
                .filter(session -> nonEmpty.contains(session.getSessionId()))
                .collect(Collectors.toList());
    }

    @Override
    public SessionHistoryDTO getSessionHistory(String sessionId, UserAuthority userAuthority) {
        // Access is checked first. A missing or foreign session gives an empty DTO rather than an
        // error.
        AgentSession session = getSession(sessionId, userAuthority);
        if (session == null) {
            return new SessionHistoryDTO();
        }

        // Reading the history clears the unread count of any scheduled-push mapping for this
        // conversation.
        markScheduledConversationRead(sessionId);
        // Errors from the bridge call are not caught here and reach the caller.
        AgentCoreBridgeThreadHistory raw = bridgeConnector.getThreadHistory(session.getSessionId());
        return buildHarnessSessionHistory(session.getSessionId(), raw);
    }

    @Override
    @Deprecated
    public AgentCoreBridgeThread getRawSessionHistory(String sessionId, UserAuthority userAuthority) {
        AgentSession session = getSession(sessionId, userAuthority);
        if (session == null) {
            return null;
        }

        // Returns the raw bridge thread without sanitizing it and without marking anything read.
        return bridgeConnector.getThread(sessionId);
    }

    @Override
    public AgentCoreBridgeThreadHistory getLatestSessionHistory(String sessionId, UserAuthority userAuthority) {
        AgentSession session = getSession(sessionId, userAuthority);
        if (session == null) {
            return null;
        }
        // Returns the bridge history as is: thread data and loop-detection messages are kept, and
        // no unread count is reset.
        return bridgeConnector.getThreadHistory(session.getSessionId());
    }

    /**
     * Same cache-then-database lookup as the two-argument version, but with no ownership check at
     * any step. Database errors give a logged null.
     */
    @Override
    public AgentSession getSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }

        // 1. 查内存缓存
        AgentSession session = sessionManager.getSession(sessionId);
        if (session != null) {
            return session;
        }

        // 2. 查数据库，缓存未命中时自动恢复
        try {
            DoraSessionEntity entity = sessionRepo.findById(sessionId);
            if (entity == null) {
                return null;
            }

            // No ownership check is made here. The restored session is cached with a null
            // UserAuthority, and the owner check in getSession(String, UserAuthority) reads the
            // owner of such sessions from the database.
            session = fromEntity(entity, null);
            sessionManager.putSession(session);
            return session;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load session from db failed, sessionId={}", sessionId, e);
            return null;
        }
    }

    @Override
    public SessionHistoryDTO getSessionHistory(String sessionId) {
        // Uses the lookup that checks no ownership and otherwise follows the same steps as the
        // two-argument getSessionHistory.
        AgentSession session = getSession(sessionId);
        if (session == null) {
            return new SessionHistoryDTO();
        }

        markScheduledConversationRead(sessionId);
        AgentCoreBridgeThreadHistory raw = bridgeConnector.getThreadHistory(sessionId);
        return buildHarnessSessionHistory(session.getSessionId(), raw);
    }

    /**
     * Builds the DTO from the single latest checkpoint. A missing history or checkpoint gives an
     * empty DTO. Otherwise the checkpoint is cleaned in place and its messages are merged with
     * bridge run events for display.
     */
    private SessionHistoryDTO buildHarnessSessionHistory(String sessionId, AgentCoreBridgeThreadHistory history) {
        SessionHistoryDTO dto = new SessionHistoryDTO();
        if (history == null || history.getCheckpoint() == null) {
            return dto;
        }

        dto.setThreadId(history.getThreadId());
        AgentCoreBridgeThreadCheckPoint latestCheckpoint = history.getCheckpoint();
        sanitizeHistoryCheckpoint(sessionId, latestCheckpoint);
        dto.setCheckpoint(latestCheckpoint);
        applyDisplayMessages(sessionId, dto, latestCheckpoint);
        return dto;
    }
    /**
     * Variant for a full thread that uses the last checkpoint in its list. Unlike the history
     * variant, it sets no display messages, only the thread id and the cleaned checkpoint.
     */
    private SessionHistoryDTO buildHarnessSessionHistory(String sessionId, AgentCoreBridgeThread thread) {
        SessionHistoryDTO dto = new SessionHistoryDTO();
        // A null thread, or one with no checkpoints, gives an empty DTO. This check also makes the
        // size() - 1 index below at least 0.
        if (thread == null || CollectionUtils.isEmpty(thread.getCheckpoints())) {
            return dto;
        }

        dto.setThreadId(thread.getThreadId());
        List<AgentCoreBridgeThreadCheckPoint> checkpoints = thread.getCheckpoints();
        AgentCoreBridgeThreadCheckPoint latestCheckpoint =
                checkpoints.get(checkpoints.size() - 1);
        if (latestCheckpoint == null) {
            return dto;
        }
        sanitizeHistoryCheckpoint(sessionId, latestCheckpoint);

        dto.setCheckpoint(latestCheckpoint);
        return dto;
    }

    /**
     * 清洗历史 checkpoint：重置 {@code thread_data}，并过滤循环检测提示消息。
     */
    private void sanitizeHistoryCheckpoint(String sessionId, AgentCoreBridgeThreadCheckPoint checkpoint) {
        // Values is created when absent so that thread data can always be reset. The existing
        // thread data is replaced by an empty object before the checkpoint is put into the DTO.
        if (checkpoint.getValues() == null) {
            checkpoint.setValues(new AgentCoreBridgeThreadCheckPoint.Values());
        }
        checkpoint.getValues().setThreadData(new AgentCoreBridgeThreadCheckPoint.ThreadData());
        filterLoopDetectionMessages(sessionId, checkpoint);
    }

    /**
     * 过滤掉历史 checkpoint 中的循环检测提示消息。
     */
    private void filterLoopDetectionMessages(String sessionId, AgentCoreBridgeThreadCheckPoint checkpoint) {
        if (checkpoint.getValues() == null || checkpoint.getValues().getMessages() == null) {
            return;
        }
        // Null messages are kept. Content goes through String.valueOf, so null content becomes
        // "null" and never matches. For example, "  [LOOP DETECTED] retrying" trims to text that
        // starts with the marker and is removed.
        checkpoint.getValues().getMessages().removeIf(message -> {
            if (message == null) {
                return false;
            }
            String content = StringUtils.trim(String.valueOf(message.getContent()));
            if (StringUtils.startsWith(content, LOOP_DETECTED_PREFIX)) {
                FineLoggerFactory.getLogger().info(
                        "Filtered loop detection message from session history, sessionId={}, messageId={}, content={}",
                        sessionId, message.getId(), StringUtils.abbreviate(String.valueOf(message.getContent()), 200));
                return true;
            }
            return false;
        });
    }

    /**
     * 组装展示层消息：以 checkpoint 中的消息为基础，合并 bridge 的 run_events 消息。
     * 如果 run_events 不可用或为空，仅显示 checkpoint 中的消息。
     */
    private void applyDisplayMessages(String sessionId,
                                      SessionHistoryDTO dto,
                                      AgentCoreBridgeThreadCheckPoint checkpoint) {
        // Checkpoint messages form the base list for display.
        List<AgentCoreBridgeDisplayMessage> checkpointMessages =
                AgentCoreBridgeDisplayMessageUtils.copyCheckpointMessages(checkpoint);

        AgentCoreBridgeRunMessagesResult runMessages = fetchRunEventMessages(sessionId);
        // A failed fetch or a response without data becomes an empty list, which leads to the
        // checkpoint-only path below.
        List<AgentCoreBridgeRunMessageEvent> runEventRows =
                runMessages != null && runMessages.getData() != null
                        ? runMessages.getData()
                        : Collections.emptyList();
        List<AgentCoreBridgeDisplayMessage> eventMessages =
                AgentCoreBridgeDisplayMessageUtils.toDisplayMessages(runEventRows);

        // With no run-event messages, the checkpoint messages are shown alone. Otherwise the
        // utility merges both lists for this session.
        if (CollectionUtils.isEmpty(eventMessages)) {
            dto.setMessages(checkpointMessages);
            return;
        }

        dto.setMessages(AgentCoreBridgeDisplayMessageUtils.mergeCheckpointAndRunEventMessages(
                sessionId, checkpointMessages, eventMessages));
    }

    /**
     * 拉取 bridge 的 run_events（展示用消息流）。
     * 任何异常在此处吞掉，降级到仅 checkpoint。
     */
    private AgentCoreBridgeRunMessagesResult fetchRunEventMessages(String sessionId) {
        try {
            // Asks for at most 10000 messages. Any exception is logged as a warning and returns
            // null, so the history still loads from the checkpoint.
            return bridgeConnector.listThreadMessages(sessionId, HISTORY_RUN_EVENTS_LIMIT);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn(
                    "Load bridge run_events messages failed, fallback to checkpoint, sessionId={}",
                    sessionId, e);
            return null;
        }
    }

    @Override
    @Deprecated
    public List<QueryResourceReferenceDTO> getQueryResourceReferences(
            String sessionId,
            String queryId,
            UserAuthority userAuthority) {
        // Always returns an empty list, whatever the arguments.
        return Collections.emptyList();
    }

    @Override
    public void renameSession(String sessionId, String name, UserAuthority userAuthority) {
        // A null id or name is ignored silently, while a missing or foreign session throws below.
        if (sessionId == null || name == null) {
            return;
        }
        AgentSession session = getSession(sessionId, userAuthority);
        if (session == null) {
            throw new IllegalArgumentException("Session not found: " + sessionId);
        }
        // The name is trimmed and cut to its first 100 characters, so a 150-character name keeps
        // characters 1 to 100. A blank name is stored as given.
        session.setName(truncateSessionName(name));
        saveSessionMeta(session);
        FineLoggerFactory.getLogger().info("Dora session renamed, sessionId={}", sessionId);
    }

    @Override
    public void deleteSession(String sessionId, UserAuthority userAuthority) {
        // A null authority returns silently here, so the ownership check in getSession always has
        // a user to compare.
        if (sessionId == null || userAuthority == null) {
            return;
        }
        AgentSession session = getSession(sessionId, userAuthority);
        if (session == null) {
            throw new IllegalArgumentException("Session not found: " + sessionId);
        }
        // The cache entry is removed first, which fires the end event. It stays removed even if a
        // later step fails.
        sessionManager.closeSession(sessionId);
        try {
            // Mapping removal swallows its own errors, so it never stops the database delete.
            removeScheduledConversationMapping(sessionId);
            sessionRepo.remove(sessionId);
            FineLoggerFactory.getLogger().info(
                    "Dora session deleted, sessionId={}, sessionName={}, deletedByUserId={}",
                    sessionId,
                    session.getName(),
                    userAuthority.getUserId()
            );
            // The bridge thread is deleted last. An exception from the repository delete skips it,
            // and any failure in this block is only logged, not rethrown.
            AgentCoreBridgeThreadDeleteResult result = bridgeConnector.deleteThread(session.getSessionId());
            FineLoggerFactory.getLogger().info(
                    "bridge thread deleted, threadId={} result={}",
                    result.getThreadId(),
                    result.getDeleted()
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete session failed, sessionId={}", sessionId, e);
        }

    }

    /**
     * The mapping repository is looked up on each call. If it is not available or the delete
     * fails, an info message is logged and deletion continues.
     */
    private void removeScheduledConversationMapping(String sessionId) {
        try {
            ScheduledPushConversationMappingRepo mappingRepo =
                    ConversationContext.getBean(ScheduledPushConversationMappingRepo.class);
            mappingRepo.deleteByConversationId(sessionId);
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().info("Scheduled push conversation mapping repo is unavailable when deleting session");
        }
    }

    private void markScheduledConversationRead(String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return;
        }
        try {
            ScheduledPushConversationMappingRepo mappingRepo =
                    ConversationContext.getBean(ScheduledPushConversationMappingRepo.class);
            List<ScheduledPushConversationMappingEntity> mappings =
                    mappingRepo.findByConversationIds(Collections.singletonList(sessionId));
            for (ScheduledPushConversationMappingEntity mapping : mappings) {
                // A null or non-zero unread count is set to 0 and stamped with the current time.
                // Mappings already at 0 are not rewritten.
                if (mapping != null && (mapping.getUnreadCount() == null || mapping.getUnreadCount() != 0)) {
                    mapping.setUnreadCount(0);
                    mapping.setUpdatedAt(System.currentTimeMillis());
                    mappingRepo.update(mapping);
                }
            }
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().info("Scheduled push conversation mapping repo is unavailable when marking history as read");
        }
    }

    // ========== 转换 ==========

    private DoraSessionEntity toEntity(AgentSession session) {
        // Copies metadata only. The name goes through the same trim and 100-character cut as
        // renameSession.
        DoraSessionEntity entity = new DoraSessionEntity();
        entity.setId(session.getSessionId());
        entity.setName(truncateSessionName(session.getName()));
        entity.setUserId(session.getUserId());
        entity.setUserName(session.getUserName());
        entity.setCurrentTurn(session.getCurrentTurn());
        entity.setCreatedAt(session.getCreatedAt());
        entity.setLastActiveAt(session.getLastActiveAt());
        entity.setAgentId(session.getAgentId());
        return entity;
    }

    /**
     * The rebuilt session gets the given authority, which may be null, and a null current turn
     * becomes 0. It is not cached here; callers decide whether to put it.
     */
    private AgentSession fromEntity(DoraSessionEntity entity, UserAuthority userAuthority) {
        return FineAgentSession.builder()
                .sessionId(entity.getId())
                .name(entity.getName())
                .userAuthority(userAuthority)
                .agentId(entity.getAgentId())
                .currentTurn(entity.getCurrentTurn() != null ? entity.getCurrentTurn() : 0)
                .createdAt(entity.getCreatedAt())
                .lastActiveAt(entity.getLastActiveAt())
                .build();
    }

    private String truncateSessionName(String name) {
        // Null and blank names are returned unchanged and untrimmed. Any other name is trimmed and
        // then cut to 100 characters.
        if (StringUtils.isBlank(name)) {
            return name;
        }
        return StringUtils.left(name.trim(), MAX_SESSION_NAME_LENGTH);
    }
}
