/*
 * Manages agent chat sessions by keeping an in-memory cache (AgentSessionManager) in front of
 * persisted session metadata (DoraSessionRepo), while the conversation content itself is read from
 * the bridge connector. Lookups try the cache first and fall back to the repository, rebuilding an
 * AgentSession and putting it back into the cache; the lookups that take a UserAuthority allow
 * only the owner or an admin. History reads clean the bridge checkpoint and merge it with
 * run_events messages; a paged read is extended backwards until it starts on a human message.
 * Deletion clears the cache first, then the related mapping rows, the metadata row and the bridge
 * thread.
 */
package com.solberix.plugin.dora.agent.service.session.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UnicodeUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.FineAgentSession;
import com.solberix.plugin.dora.agent.entity.ScheduledPushConversationMappingEntity;
import com.solberix.plugin.dora.agent.entity.session.DoraSessionEntity;
import com.solberix.plugin.dora.agent.repository.DoraSessionRepo;
import com.solberix.plugin.dora.agent.repository.ResourceLibrarySessionRepo;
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
import com.solberix.plugin.dora.agent.service.chat.resource.AgentChatBiResourceSupport;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.dto.AgentChatResourcesDTO;
import com.solberix.plugin.dora.agent.service.dto.QueryResourceReferenceDTO;
import com.solberix.plugin.dora.agent.service.dto.SessionHistoryDTO;
import com.solberix.plugin.dora.agent.service.session.AgentSessionManager;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 会话服务
 * <p>
 * 使用 AgentSessionManager 作为会话内存缓存，会话元数据持久化到 DoraSessionRepo，对话记录从 bridge 获取。
 * </p>
 */
@AutoBind
public class FineDoraSessionService implements DoraSessionService {
    /**
     * Applied by truncateSessionName both when renaming and in toEntity, after trimming, so every
     * persisted name is cut to at most 100 characters.
     */
    private static final int MAX_SESSION_NAME_LENGTH = 100;
    /**
     * Checkpoint messages whose trimmed content starts with this marker are removed from history
     * before it is returned.
     */
    private static final String LOOP_DETECTED_PREFIX = "[LOOP DETECTED]";
    /**
     * Row cap for the unpaged history path, which fetches all run_events in one call instead of
     * paging.
     */
    private static final int HISTORY_RUN_EVENTS_LIMIT = 10000;
    /**
     * Used when the caller gives a null, zero or negative page size.
     */
    private static final int DEFAULT_HISTORY_PAGE_LIMIT = 50;
    /**
     * Larger requested page sizes are clamped down to this value.
     */
    private static final int MAX_HISTORY_PAGE_LIMIT = 200;
    /**
     * Batch size for each extra backward fetch made while extending a page to the start of its
     * turn.
     */
    private static final int TURN_COMPLETION_FETCH_LIMIT = 50;
    /**
     * Resources without a connectorId are grouped under this id.
     */
    private static final String DEFAULT_BI_CONNECTOR_ID = "bi-connect-default";
    private static final String DEFAULT_BI_CONNECTOR_NAME = "SolbeRix";
    private static final String BI_CONNECTOR_TYPE = "bi";
    /**
     * "human" is matched case-insensitively, while the class-style name "HumanMessage" must match
     * exactly.
     */
    private static final String MESSAGE_TYPE_HUMAN = "human";
    private static final String MESSAGE_TYPE_HUMAN_CLASS = "HumanMessage";
    /**
     * Fallback type for any resource type string that toResourceType does not recognize.
     */
    private static final String RESOURCE_TYPE_SUBJECT = "SUBJECT";
    private static final String RESOURCE_TYPE_DASHBOARD = "DASHBOARD";
    private static final String RESOURCE_TYPE_METRIC_SET = "METRIC_SET";
    private static final String RESOURCE_TYPE_BI_CATALOG_TABLE = "BI_CATALOG_TABLE";
    /**
     * Limit used by the two-argument findUsedAgentIdsByUserId overload.
     */
    private static final int RECENT_USED_AGENT_LIMIT = 9;
    /**
     * Passed as the limit, together with a null agent set, by the single-argument overload; the
     * repository decides how 0 is treated.
     */
    private static final int NO_LIMIT = 0;
    /**
     * In-memory cache shared by every lookup; entries are added by createSession, saveSessionMeta
     * and the database fallbacks.
     */
    private final AgentSessionManager sessionManager;
    private final DoraSessionRepo sessionRepo;
    private final AgentCoreBridgeConnector bridgeConnector;

    /**
     * Resolves all three collaborators from ConversationContext, so those beans must already be
     * registered when this service is built.
     */
    public FineDoraSessionService() {
        this(ConversationContext.getBean(AgentSessionManager.class),
                ConversationContext.getBean(DoraSessionRepo.class),
                ConversationContext.getBean(AgentCoreBridgeConnector.class));
    }

    /**
     * Package-private so collaborators can be supplied directly instead of through
     * ConversationContext.
     */
    FineDoraSessionService(AgentSessionManager sessionManager, DoraSessionRepo sessionRepo, AgentCoreBridgeConnector bridgeConnector) {
        this.sessionManager = sessionManager;
        this.sessionRepo = sessionRepo;
        this.bridgeConnector = bridgeConnector;
    }

    /**
     * The ownership check runs only when a caller and a non-blank id are both given; with a null
     * or blank id the manager creates the session without a repository lookup.
     */
    @Override
    public AgentSession createSession(UserAuthority userAuthority, String sessionId, SseEmitter sseEmitter) {
        // 指定的会话 ID 已属于其他用户时拒绝创建
        if (userAuthority != null && StringUtils.isNotBlank(sessionId)) {
            // The lookup uses the trimmed id, while the manager below receives the id as passed
            // in.
            DoraSessionEntity existing = sessionRepo.findById(sessionId.trim());
            if (existing != null && !StringUtils.equals(existing.getUserId(), userAuthority.getUserId())) {
                throw new IllegalArgumentException("Session id already in use: " + sessionId);
            }
        }
        // 委托给内存缓存创建会话，再持久化会话元数据
        AgentSession session = sessionManager.createSession(userAuthority, sessionId, sseEmitter);

        // A persistence failure is only logged: the session is still returned and stays in the
        // cache without a metadata row until a later saveSessionMeta writes one.
        try {
            sessionRepo.save(toEntity(session));
            FineLoggerFactory.getLogger().info("Dora session created and persisted, sessionId={}", sessionId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Persist new session failed, sessionId={}", sessionId, e);
        }
        return session;
    }

    /**
     * A cache hit is checked against the cached owner, and a denied hit returns null without
     * trying the database; only a miss goes to loadFromDb.
     */
    @Override
    public AgentSession getSession(String sessionId, UserAuthority userAuthority) {
        if (sessionId == null) {
            return null;
        }
        //判断会话是否存在于内存缓存
        AgentSession session = sessionManager.getSession(sessionId);
        if (session != null) {
            return allowSessionAccess(sessionId, session.getUserId(), userAuthority) ? session : null;
        }

        // 内存缓存未命中，从数据库加载并回填内存缓存
        return loadFromDb(sessionId, userAuthority);
    }

    /**
     * 从数据库加载会话并回填内存缓存。
     *
     * @param sessionId 会话 id
     * @param userAuthority 当前访问用户
     * @return 加载到的会话（一定已经写入内存缓存），数据库没有、无权访问或加载失败则返回 null
     */
    private AgentSession loadFromDb(String sessionId, UserAuthority userAuthority) {
        // The SecurityException for a denied caller is caught by this same try, so the caller sees
        // null exactly as for a missing row; only the log level and message tell the cases apart.
        try {
            DoraSessionEntity entity = sessionRepo.findById(sessionId);
            if (entity == null) {
                return null;
            }
            if (!allowSessionAccess(sessionId, entity.getUserId(), userAuthority)) {
                throw new SecurityException("Session access denied");
            }
            // The owner's own authority is reused; when an admin loads someone else's session, an
            // authority is built for the owner, so the cached session keeps the owner's identity,
            // not the admin's.
            AgentSession session = fromEntity(entity, StringUtils.equals(userAuthority.getUserId(), entity.getUserId())
                    ? userAuthority : UserAuthorityUtil.constructUserByUserId(entity.getUserId()));
            // Filling the cache here means the next getSession call for this id is answered from
            // memory.
            sessionManager.putSession(session);
            FineLoggerFactory.getLogger().info("Dora session loaded from db and cached, sessionId={}", sessionId);
            return session;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load session from db failed, sessionId={}", sessionId, e);
            return null;
        }
    }

    /**
     * Logs every denial with both user ids before returning false.
     */
    private boolean allowSessionAccess(String sessionId, String ownerUserId, UserAuthority userAuthority) {
        if (isAdminOrNoOwnerCheck(userAuthority, ownerUserId)) {
            return true;
        }
        FineLoggerFactory.getLogger().warn(
                "Session access denied, sessionId={}, requestUserId={}, sessionUserId={}",
                sessionId,
                userAuthority == null ? null : userAuthority.getUserId(),
                ownerUserId);
        return false;
    }

    /**
     * A null caller is never allowed, so anonymous lookups always fail the access check.
     */
    private boolean isAdminOrNoOwnerCheck(UserAuthority userAuthority, String ownerUserId) {
        if (userAuthority == null) {
            return false;
        }
        // 系统管理员有权访问所有会话
        if (UserAuthorityUtil.isAdmin(userAuthority)) {
            return true;
        }
        // 普通用户只能访问自己的会话；
        return StringUtils.equals(userAuthority.getUserId(), ownerUserId);
    }

    /**
     * The emitter argument is not used; this is a plain access-checked lookup.
     */
    @Override
    public AgentSession getSessionAndReloadSse(String sessionId, SseEmitter sseEmitter, UserAuthority userAuthority) {
        return getSession(sessionId, userAuthority);
    }

    /**
     * Sessions carry no locally stored message history here, so saving a session is the same as
     * saving its metadata.
     */
    @Override
    public void saveSession(AgentSession session) {
        if (session == null || session.getSessionId() == null) {
            return;
        }
        // 只保存会话元数据
        saveSessionMeta(session);
    }

    /**
     * The cache is updated before the repository write, so the in-memory session stays current
     * even when the write below fails and is only logged.
     */
    @Override
    public void saveSessionMeta(AgentSession session) {
        if (session == null || session.getSessionId() == null) {
            return;
        }
        // 回填内存缓存
        sessionManager.putSession(session);

        // 写入会话元数据表（覆盖主键）
        try {
            sessionRepo.save(toEntity(session));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "Persist session meta failed, sessionId={}", session.getSessionId());
        }
    }

    /**
     * Kept only for the interface; message history lives in the bridge, so nothing is written.
     */
    @Override
    @Deprecated
    public void persistMessages(AgentSession session) {
        FineLoggerFactory.getLogger().info("Skip deprecated local session history persistence, sessionId={}",
                session == null ? null : session.getSessionId());
    }

    /**
     * The ownership check applies only to cached sessions and has no admin exemption; an id that
     * is not cached is removed from the manager without any check.
     */
    @Override
    public void closeSession(String sessionId, UserAuthority userAuthority) {
        if (sessionId == null) {
            return;
        }
        // 先持久化会话元数据，再从内存缓存移除
        AgentSession session = sessionManager.getSession(sessionId);
        if (session != null) {
            // Requires a non-null caller and a cached session that has a UserAuthority; a
            // different user id returns silently, leaving the session cached and unsaved.
            if (!session.getUserAuthority().getUserId().equals(userAuthority.getUserId())) {
                // 权限不足，无法关闭会话
                return;
            }
            // Persisting before removal keeps the latest in-memory turn and activity values from
            // being lost when the cache entry goes away.
            saveSessionMeta(session);
        }
        sessionManager.closeSession(sessionId);
        FineLoggerFactory.getLogger().info("Dora session closed, sessionId={}", sessionId);
    }

    /**
     * Returns every stored session for the user, unsorted and without the bridge empty-session
     * filter used by findByUserIdAndAgentId.
     */
    @Override
    public List<AgentSession> findByUserId(UserAuthority userAuthority) {
        if (userAuthority == null) {
            return Collections.emptyList();
        }
        try {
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
        return findUsedAgentIdsByUserId(userAuthority, null, NO_LIMIT);
    }

    @Override
    public List<String> findUsedAgentIdsByUserId(UserAuthority userAuthority, Set<String> agentIds) {
        return findUsedAgentIdsByUserId(userAuthority, agentIds, RECENT_USED_AGENT_LIMIT);
    }

    @Override
    public List<String> findUsedAgentIdsByUserId(UserAuthority userAuthority, Set<String> agentIds, int limit) {
        // A caller without a user id gets an empty list rather than an unscoped query.
        if (userAuthority == null || StringUtils.isBlank(userAuthority.getUserId())) {
            return Collections.emptyList();
        }
        try {
            // 只查询当前用户在指定 Agent 集合内最近使用的 agent_id。
            return sessionRepo.findRecentAgentIdsByUserId(userAuthority.getUserId(), agentIds, limit);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find used agent ids by userId failed, userId={}",
                    userAuthority.getUserId(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Sessions are ordered newest first by createdAt; a null createdAt counts as 0, so those
     * sessions sort last. Sessions with no bridge messages are then dropped.
     */
    @Override
    public List<AgentSession> findByUserIdAndAgentId(UserAuthority userAuthority, String agentId) {
        if (userAuthority == null || agentId == null) {
            return Collections.emptyList();
        }
        try {
            List<AgentSession> sessions = sessionRepo.findByUserIdAndAgentId(userAuthority.getUserId(), agentId).stream()
                    .map(entity -> fromEntity(entity, userAuthority))
                    .sorted(Comparator.comparingLong((AgentSession s) -> s.getCreatedAt() != null ? s.getCreatedAt() : 0L).reversed())
                    .collect(Collectors.toList());
            return filterEmptySessions(sessions);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find sessions by userId and agentId failed, userId={}, agentId={}",
                    userAuthority, agentId, e);
            return Collections.emptyList();
        }
    }

    /**
     * 向 bridge 询问，只保留 bridge 中已有消息的会话。
     * <p>
     * 若向 bridge 请求失败，返回未过滤的本地查询结果，避免因远端不可用导致会话列表加载失败。
     */
    private List<AgentSession> filterEmptySessions(List<AgentSession> sessions) {
        // Skips the bridge call entirely when there is nothing to check.
        if (sessions.isEmpty()) {
            return sessions;
        }
        List<String> sessionIds = sessions.stream()
                .map(AgentSession::getSessionId)
                .collect(Collectors.toList());
        Set<String> nonEmpty;
        try {
            // Copied into a HashSet so each contains check below is a hash lookup.
            nonEmpty = new HashSet<>(bridgeConnector.filterThreadsWithMessages(sessionIds));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Filter empty sessions via bridge failed, fallback to unfiltered list, count={}",
                    sessionIds.size(), e);
            return sessions;
        }
        // Filtering the already sorted list keeps the newest-first order from the caller.
        return sessions.stream()
                .filter(session -> nonEmpty.contains(session.getSessionId()))
                .collect(Collectors.toList());
    }

    /**
     * Marks scheduled-push messages as read before loading, then pulls the full thread history,
     * including the checkpoint, and merges it with all run_events.
     */
    @Override
    public SessionHistoryDTO getSessionHistory(String sessionId, UserAuthority userAuthority) {
        AgentSession session = getSession(sessionId, userAuthority);
        if (session == null) {
            return new SessionHistoryDTO();
        }
        markScheduledConversationRead(sessionId);
        // 完整对话记录从 bridge 拉取
        AgentCoreBridgeThreadHistory raw = bridgeConnector.getThreadHistory(session.getSessionId());
        return buildHarnessSessionHistory(session.getSessionId(), raw);
    }

    /**
     * The limit is normalized first: null becomes 50 and 500 becomes 200. beforeSeq is passed
     * through as the page cursor.
     */
    @Override
    public SessionHistoryDTO getSessionHistory(String sessionId, Integer limit, Long beforeSeq, UserAuthority userAuthority) {
        AgentSession session = getSession(sessionId, userAuthority);
        if (session == null) {
            return new SessionHistoryDTO();
        }
        markScheduledConversationRead(sessionId);
        // 分页历史不拉取完整 checkpoint；需要 checkpoint 消息兜底时由 loadCheckpointMessages 再拉取完整历史
        AgentCoreBridgeThreadHistory raw = bridgeConnector.getThreadHistory(session.getSessionId(), false);
        return buildHarnessSessionHistory(session.getSessionId(), raw, normalizeHistoryPageLimit(limit), beforeSeq);
    }

    /**
     * The DTO starts with the requested id, so a missing or denied session still returns an object
     * naming the id that was asked for.
     */
    @Override
    public AgentChatResourcesDTO getSessionResources(String sessionId, UserAuthority userAuthority) {
        AgentChatResourcesDTO dto = new AgentChatResourcesDTO();
        dto.setSessionId(sessionId);
        AgentSession session = getSession(sessionId, userAuthority);
        if (session == null) {
            return dto;
        }
        dto.setSessionId(session.getSessionId());

        // Goes through the full history path, which also resets the scheduled-push unread count
        // for this session.
        SessionHistoryDTO history = getSessionHistory(session.getSessionId(), userAuthority);
        if (history == null || CollectionUtils.isEmpty(history.getMessages())) {
            return dto;
        }
        // LinkedHashMap keeps connector groups in the order their first resource appears in the
        // conversation.
        Map<String, AgentChatResourcesDTO.ConnectorGroup> groupMap = new LinkedHashMap<>();
        Set<String> resourceKeys = new HashSet<>();
        for (AgentCoreBridgeDisplayMessage message : history.getMessages()) {
            if (!isHumanMessage(message) || message.getAdditionalKwargs() == null) {
                continue;
            }
            List<Map<String, Object>> resources = AgentChatBiResourceSupport
                    .toPublicResources(message.getAdditionalKwargs().get("resources"));
            // Deduplication spans the whole session and happens before the connector is read: a
            // resource sent first under connector A and later under B is listed only under A.
            for (Map<String, Object> resource : resources) {
                AgentChatResourcesDTO.Resource sessionResource = buildSessionResource(resource);
                String resourceKey = buildSessionResourceKey(sessionResource);
                if (!resourceKeys.add(resourceKey)) {
                    continue;
                }
                // A blank or non-string connectorId falls back to the default connector group.
                String connectorId = stringValue(resource.get("connectorId"));
                if (StringUtils.isBlank(connectorId)) {
                    connectorId = DEFAULT_BI_CONNECTOR_ID;
                }
                AgentChatResourcesDTO.ConnectorGroup group = groupMap.computeIfAbsent(connectorId, this::createConnectorGroup);
                group.getResources().add(sessionResource);
            }
        }
        // Counts are set only after all messages are scanned, so each count matches the final,
        // deduplicated list size.
        for (AgentChatResourcesDTO.ConnectorGroup group : groupMap.values()) {
            group.setResourceCount(group.getResources().size());
            dto.getConnectors().add(group);
        }
        return dto;
    }

    /**
     * Null messages and blank types are rejected before the two type comparisons.
     */
    private boolean isHumanMessage(AgentCoreBridgeDisplayMessage message) {
        return message != null
                && !StringUtils.isBlank(message.getType())
                && (StringUtils.equalsIgnoreCase(MESSAGE_TYPE_HUMAN, message.getType())
                || StringUtils.equals(MESSAGE_TYPE_HUMAN_CLASS, message.getType()));
    }

    private AgentChatResourcesDTO.ConnectorGroup createConnectorGroup(String connectorId) {
        AgentChatResourcesDTO.ConnectorGroup group = new AgentChatResourcesDTO.ConnectorGroup();
        group.setConnectorId(connectorId);
        // The default connector is shown with the SolbeRix name; any other connector shows its id as
        // its name.
        group.setConnectorName(DEFAULT_BI_CONNECTOR_ID.equals(connectorId)
                ? DEFAULT_BI_CONNECTOR_NAME : connectorId);
        group.setConnectorType(BI_CONNECTOR_TYPE);
        return group;
    }

    /**
     * Values sent in the message take priority; the data-center node only fills in sourceId,
     * entryId, analysisType and a missing name, while parentId and the parent path come from the
     * node alone.
     */
    private AgentChatResourcesDTO.Resource buildSessionResource(Map<String, Object> resource) {
        DataCenterNodeBean node = AgentChatBiResourceSupport.resolveDataCenterNode(resource);
        AgentChatResourcesDTO.Resource sessionResource = new AgentChatResourcesDTO.Resource();
        sessionResource.setId(stringValue(resource.get("id")));
        sessionResource.setName(resolveResourceName(resource, node));
        sessionResource.setResourceType(toResourceType(stringValue(resource.get("type"))));
        // A blank or non-string sourceId in the message falls back to the node value, and to null
        // when no node is found.
        sessionResource.setSourceId(resolveString(resource.get("sourceId"), node == null ? null : node.getSourceId()));
        sessionResource.setEntryId(resolveString(resource.get("entryId"), node == null ? null : node.getEntryId()));
        sessionResource.setParentId(node == null ? null : node.getParentId());
        sessionResource.setParentPath(buildParentPath(node == null ? null : node.getParentId()));
        sessionResource.setAnalysisType(resolveInteger(resource.get("analysisType"), node == null ? null : node.getAnalysisType()));
        sessionResource.setEngineType(stringValue(resource.get("engineType")));
        sessionResource.setTableType(integerValue(resource.get("tableType")));
        return sessionResource;
    }

    /**
     * Null parts become empty strings, so a subject resource with id 42 and no entryId or
     * engineType gives the key "SUBJECT:42::".
     */
    private String buildSessionResourceKey(AgentChatResourcesDTO.Resource resource) {
        return StringUtils.defaultString(resource.getResourceType())
                + ":" + StringUtils.defaultString(resource.getId())
                + ":" + StringUtils.defaultString(resource.getEntryId())
                + ":" + StringUtils.defaultString(resource.getEngineType());
    }

    /**
     * A blank or non-string name in the message falls back to the node's name, or to null when
     * there is no node.
     */
    private String resolveResourceName(Map<String, Object> resource, DataCenterNodeBean node) {
        String name = stringValue(resource.get("name"));
        if (StringUtils.isNotBlank(name)) {
            return name;
        }
        return node == null ? null : node.getNodeName();
    }

    /**
     * Matching is exact and case-sensitive, so "Dashboard", an unknown type or a null type all map
     * to SUBJECT.
     */
    private String toResourceType(String type) {
        if ("dashboard".equals(type)) {
            return RESOURCE_TYPE_DASHBOARD;
        }
        if ("metricSet".equals(type)) {
            return RESOURCE_TYPE_METRIC_SET;
        }
        if ("bi_catalog_table".equals(type)) {
            return RESOURCE_TYPE_BI_CATALOG_TABLE;
        }
        return RESOURCE_TYPE_SUBJECT;
    }

    /**
     * Walks from the given node up through its ancestors; for node C under B under A the names are
     * collected as C, B, A and reversed to "A/B/C". The starting node itself is included.
     */
    private String buildParentPath(String parentId) {
        if (StringUtils.isBlank(parentId)) {
            return "";
        }
        try {
            DataCenterService dataCenterService = ConversationContext.getBean(DataCenterService.class);
            List<String> names = new ArrayList<>();
            // Each id is added before it is looked up, so a parent chain that loops back to a seen
            // id ends the walk instead of looping forever.
            Set<String> visitedIds = new HashSet<>();
            String currentId = parentId;

            // 逐级向上查找父节点，visitedIds 防止环路
            while (StringUtils.isNotBlank(currentId) && visitedIds.add(currentId)) {
                DataCenterNodeBean parent = dataCenterService.getById(currentId);
                if (parent == null) {
                    break;
                }
                // Nodes with blank names are skipped in the path, but the walk still continues to
                // their parents.
                if (StringUtils.isNotBlank(parent.getNodeName())) {
                    names.add(parent.getNodeName());
                }
                currentId = parent.getParentId();
            }

            Collections.reverse(names);
            return String.join("/", names);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DoraSession] Build BI resource parent path failed, parentId={}",
                    parentId, e);
            return "";
        }
    }

    /**
     * Only a non-blank string in the primary value wins; a number or blank string uses the
     * fallback.
     */
    private String resolveString(Object primary, String fallback) {
        String value = stringValue(primary);
        return StringUtils.isNotBlank(value) ? value : fallback;
    }

    private Integer resolveInteger(Object primary, Integer fallback) {
        Integer value = integerValue(primary);
        return value == null ? fallback : value;
    }

    /**
     * Non-string values, including numbers, give null, and strings are trimmed, so "  " also gives
     * null.
     */
    private String stringValue(Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        String text = ((String) value).trim();
        return StringUtils.isBlank(text) ? null : text;
    }

    /**
     * Numbers are truncated with intValue, so 2.9 becomes 2; numeric strings are parsed after
     * trimming, and unparsable strings give null.
     */
    private Integer integerValue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String && !StringUtils.isBlank((String) value)) {
            try {
                return Integer.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                FineLoggerFactory.getLogger().info("[DoraSession] Ignore invalid resource analysisType={}", value);
                return null;
            }
        }
        return null;
    }

    /**
     * Access is checked on the session, then the raw bridge thread is returned without any
     * cleaning or merging.
     */
    @Override
    @Deprecated
    public AgentCoreBridgeThread getRawSessionHistory(String sessionId, UserAuthority userAuthority) {
        AgentSession session = getSession(sessionId, userAuthority);
        if (session == null) {
            return null;
        }
        return bridgeConnector.getThread(sessionId);
    }

    /**
     * Returns the bridge history as-is: no checkpoint cleaning, no run_events merge and no unread
     * reset.
     */
    @Override
    public AgentCoreBridgeThreadHistory getLatestSessionHistory(String sessionId, UserAuthority userAuthority) {
        AgentSession session = getSession(sessionId, userAuthority);
        if (session == null) {
            return null;
        }
        return bridgeConnector.getThreadHistory(session.getSessionId());
    }

    /**
     * Performs no access check. A cached session is used only when it carries a UserAuthority;
     * otherwise the row is reloaded and the cache entry replaced by a session holding an authority
     * built for the owner.
     */
    @Override
    public AgentSession getSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        AgentSession session = sessionManager.getSession(sessionId);
        if (session != null && null != session.getUserAuthority()) {
            return session;
        }
        try {
            DoraSessionEntity entity = sessionRepo.findById(sessionId);
            if (entity == null) {
                return null;
            }

            session = fromEntity(entity, UserAuthorityUtil.constructUserByUserId(entity.getUserId()));
            sessionManager.putSession(session);
            return session;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load session from db failed, sessionId={}", sessionId, e);
            return null;
        }
    }

    /**
     * Works like the user-scoped full history, but without an access check.
     */
    @Override
    public SessionHistoryDTO getSessionHistory(String sessionId) {
        AgentSession session = getSession(sessionId);
        if (session == null) {
            return new SessionHistoryDTO();
        }
        markScheduledConversationRead(sessionId);
        AgentCoreBridgeThreadHistory raw = bridgeConnector.getThreadHistory(sessionId);
        return buildHarnessSessionHistory(session.getSessionId(), raw);
    }

    /**
     * The checkpoint is cleaned in place and attached to the DTO, so the returned checkpoint is
     * the same object that was modified.
     */
    private SessionHistoryDTO buildHarnessSessionHistory(String sessionId, AgentCoreBridgeThreadHistory history) {
        SessionHistoryDTO dto = new SessionHistoryDTO();
        if (history == null || history.getCheckpoint() == null) {
            return dto;
        }
        dto.setThreadId(history.getThreadId());
        dto.setProgressUi(history.getProgressUi());
        AgentCoreBridgeThreadCheckPoint latestCheckpoint = history.getCheckpoint();
        sanitizeHistoryCheckpoint(sessionId, latestCheckpoint);
        dto.setCheckpoint(latestCheckpoint);
        applyDisplayMessages(sessionId, dto, latestCheckpoint);
        return dto;
    }

    /**
     * Display messages must be applied before shrinking, because loadCheckpointMessages reads the
     * checkpoint's messages, which the shrink step then clears.
     */
    private SessionHistoryDTO buildHarnessSessionHistory(String sessionId, AgentCoreBridgeThreadHistory history, int limit, Long beforeSeq) {
        SessionHistoryDTO dto = new SessionHistoryDTO();
        if (history == null || history.getCheckpoint() == null) {
            return dto;
        }
        dto.setThreadId(history.getThreadId());
        dto.setProgressUi(history.getProgressUi());
        AgentCoreBridgeThreadCheckPoint latestCheckpoint = history.getCheckpoint();
        sanitizeHistoryCheckpoint(sessionId, latestCheckpoint);
        dto.setCheckpoint(latestCheckpoint);
        applyDisplayMessages(sessionId, dto, latestCheckpoint, limit, beforeSeq);
        // 分页消息以 run_events 为主数据源，返回前清空 checkpoint 中的 messages
        shrinkCheckpointMessages(latestCheckpoint);
        return dto;
    }


    /**
     * Creates an empty Values object when it is missing, so later reads of values can rely on it
     * being non-null.
     */
    private void sanitizeHistoryCheckpoint(String sessionId, AgentCoreBridgeThreadCheckPoint checkpoint) {
        // 返回前端前清空 threadData，并过滤循环检测消息。
        if (checkpoint.getValues() == null) {
            checkpoint.setValues(new AgentCoreBridgeThreadCheckPoint.Values());
        }
        checkpoint.getValues().setThreadData(new AgentCoreBridgeThreadCheckPoint.ThreadData());
        filterLoopDetectionMessages(sessionId, checkpoint);
    }

    /**
     * Removes matching messages from the checkpoint list in place; a null content becomes the text
     * "null" through String.valueOf and never matches the prefix.
     */
    private void filterLoopDetectionMessages(String sessionId, AgentCoreBridgeThreadCheckPoint checkpoint) {
        if (checkpoint.getValues() == null || checkpoint.getValues().getMessages() == null) {
            return;
        }
        checkpoint.getValues().getMessages().removeIf(message -> {
            if (message == null || !StringUtils.startsWith(StringUtils.trim(String.valueOf(message.getContent())), LOOP_DETECTED_PREFIX)) {
                return false;
            }
            FineLoggerFactory.getLogger().info(
                    "Filtered loop detection message from session history, sessionId={}, messageId={}, content={}",
                    sessionId,
                    message.getId(),
                    StringUtils.abbreviate(String.valueOf(message.getContent()), 200)
            );
            return true;
        });
    }

    /**
     * Unpaged path: all run_events, up to 10000 rows, are converted to display messages and merged
     * with the checkpoint messages; with no events, the checkpoint copy is used alone.
     */
    private void applyDisplayMessages(String sessionId, SessionHistoryDTO dto, AgentCoreBridgeThreadCheckPoint checkpoint) {
        List<AgentCoreBridgeDisplayMessage> checkpointMessages = AgentCoreBridgeDisplayMessageUtils.copyCheckpointMessages(checkpoint);
        AgentCoreBridgeRunMessagesResult runMessages = fetchRunEventMessages(sessionId);
        List<AgentCoreBridgeRunMessageEvent> runEventRows = runMessages != null && runMessages.getData() != null
                ? runMessages.getData() : Collections.emptyList();
        List<AgentCoreBridgeDisplayMessage> eventMessages = AgentCoreBridgeDisplayMessageUtils.toDisplayMessages(runEventRows);
        // 没有 run_events 消息（含 bridge 拉取失败）时直接返回 checkpoint 展示消息。
        if (CollectionUtils.isEmpty(eventMessages)) {
            dto.setMessages(checkpointMessages);
            return;
        }
        dto.setMessages(AgentCoreBridgeDisplayMessageUtils.mergeCheckpointAndRunEventMessages(sessionId, checkpointMessages, eventMessages));
    }

    /**
     * Paged path: run_events drive the page, and checkpoint messages are merged in only on the
     * earliest page or used alone when there are no events.
     */
    private void applyDisplayMessages(String sessionId, SessionHistoryDTO dto, AgentCoreBridgeThreadCheckPoint checkpoint, int limit, Long beforeSeq) {
        AgentCoreBridgeRunMessagesResult runMessages = fetchRunEventMessages(sessionId, limit, beforeSeq);
        // bridge 异常时返回空页：hasMoreMessages=false/nextBeforeSeq=null，
        // 前端把它当成「已加载完全部历史」，不会误判下一页。
        List<AgentCoreBridgeRunMessageEvent> runEventRows = runMessages == null || runMessages.getData() == null ? Collections.emptyList() : runMessages.getData();
        List<AgentCoreBridgeDisplayMessage> eventMessages = AgentCoreBridgeDisplayMessageUtils.toDisplayMessages(runEventRows);
        // 没有 run_events 消息时不能靠 hasMore 判断是否合并 checkpoint：
        // 分页的尾页（最早一页）也是 hasMore=false，直接按 hasMore 覆盖会把 checkpoint 里的历史消息全部替换为空。
        // 这里统一走 checkpoint 展示路径。
        if (CollectionUtils.isEmpty(eventMessages)) {
            // 首次拉取走 loadCheckpointMessages 兜底加载原始消息；分页翻页（有 beforeSeq）不重复推一遍历史。
            dto.setMessages(beforeSeq == null ? loadCheckpointMessages(sessionId, checkpoint) : Collections.emptyList());
            dto.setHasMoreMessages(false);
            dto.setNextBeforeSeq(null);
            return;
        }
        // 早期页只返回 run_events，最早一页（没有更多）合并 checkpoint 消息。
        dto.setMessages(Boolean.TRUE.equals(runMessages.getHasMore())
                ? eventMessages
                : AgentCoreBridgeDisplayMessageUtils.mergeCheckpointAndRunEventMessages(sessionId, loadCheckpointMessages(sessionId, checkpoint), eventMessages));
        // 分页游标：beforeSeq 是本页第一个可展示消息的序号。
        // hasMoreMessages/nextBeforeSeq 只描述是否还存在更早 run_events。
        Long nextBeforeSeq = findFirstDisplayMessageSeq(runEventRows);
        // A page of rows starting at seq 120 with hasMore true gives nextBeforeSeq 120; if no row
        // in the page is a display message, hasMoreMessages is false even when the bridge reported
        // more.
        dto.setHasMoreMessages(Boolean.TRUE.equals(runMessages.getHasMore()) && nextBeforeSeq != null);
        dto.setNextBeforeSeq(Boolean.TRUE.equals(dto.getHasMoreMessages()) ? nextBeforeSeq : null);
    }

    /**
     * The paged history is requested without the full checkpoint, so its messages may be empty;
     * only then is the full history fetched and cleaned the same way before its messages are
     * copied.
     */
    private List<AgentCoreBridgeDisplayMessage> loadCheckpointMessages(String sessionId, AgentCoreBridgeThreadCheckPoint currentCheckpoint) {
        List<AgentCoreBridgeDisplayMessage> currentMessages = AgentCoreBridgeDisplayMessageUtils.copyCheckpointMessages(currentCheckpoint);
        if (!CollectionUtils.isEmpty(currentMessages)) {
            return currentMessages;
        }
        try {
            AgentCoreBridgeThreadHistory fullHistory = bridgeConnector.getThreadHistory(sessionId, true);
            if (fullHistory == null || fullHistory.getCheckpoint() == null) {
                return Collections.emptyList();
            }
            AgentCoreBridgeThreadCheckPoint fullCheckpoint = fullHistory.getCheckpoint();
            sanitizeHistoryCheckpoint(sessionId, fullCheckpoint);
            return AgentCoreBridgeDisplayMessageUtils.copyCheckpointMessages(fullCheckpoint);
        } catch (Exception e) {
            // checkpoint 兜底只影响历史补齐，查询失败时返回空列表。
            FineLoggerFactory.getLogger().error("Load bridge checkpoint messages failed, sessionId={}", sessionId, e);
            return Collections.emptyList();
        }
    }

    /**
     * Returning null instead of throwing lets applyDisplayMessages fall back to checkpoint
     * messages.
     */
    private AgentCoreBridgeRunMessagesResult fetchRunEventMessages(String sessionId) {
        try {
            return bridgeConnector.listThreadMessages(sessionId, HISTORY_RUN_EVENTS_LIMIT);
        } catch (Exception e) {
            // 历史 run_events 拉取失败时返回 null，调用方回退为 checkpoint 已有消息。
            FineLoggerFactory.getLogger().error(
                    "Load bridge run_events messages failed, fallback to checkpoint, sessionId={}", sessionId, e);
            return null;
        }
    }

    /**
     * The initial fetch and the backward extension share one try block, so a failure during
     * extension also discards the first page and yields the synthetic empty page.
     */
    private AgentCoreBridgeRunMessagesResult fetchRunEventMessages(String sessionId, int limit, Long beforeSeq) {
        try {
            AgentCoreBridgeRunMessagesResult page = bridgeConnector.listThreadMessages(sessionId, limit, beforeSeq, null);
            return expandRunMessagesToTurnBoundary(sessionId, page);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Load bridge run_events message page failed, sessionId={}, limit={}, beforeSeq={}", sessionId, limit, beforeSeq, e);
            AgentCoreBridgeRunMessagesResult runMessages = new AgentCoreBridgeRunMessagesResult();
            runMessages.setHasMore(false);
            runMessages.setData(Collections.emptyList());
            return runMessages;
        }
    }

    /**
     * 页首不是用户消息时，继续向前拉取，直到补齐本轮对话开头的用户消息。
     */
    private AgentCoreBridgeRunMessagesResult expandRunMessagesToTurnBoundary(String sessionId, AgentCoreBridgeRunMessagesResult page) {
        if (page == null || CollectionUtils.isEmpty(page.getData())) {
            return page;
        }
        List<AgentCoreBridgeRunMessageEvent> rows = new ArrayList<>(page.getData());
        Boolean hasMore = page.getHasMore();
        Long cursor = findFirstDisplayMessageSeq(rows);
        while (Boolean.TRUE.equals(hasMore) && cursor != null && shouldLoadPreviousTurnPrefix(rows)) {
            AgentCoreBridgeRunMessagesResult previous = bridgeConnector.listThreadMessages(sessionId, TURN_COMPLETION_FETCH_LIMIT, cursor, null);
            if (previous == null || CollectionUtils.isEmpty(previous.getData())) {
                hasMore = false;
                break;
            }
            int boundaryIndex = findLastHumanDisplayMessageIndex(previous.getData());
            if (boundaryIndex >= 0) {
                List<AgentCoreBridgeRunMessageEvent> completedRows = new ArrayList<>(previous.getData().subList(boundaryIndex, previous.getData().size()));
                completedRows.addAll(rows);
                rows = completedRows;
                // Rows before the boundary are left for the next page, so more history exists
                // whenever the boundary is not the first row.
                hasMore = Boolean.TRUE.equals(previous.getHasMore()) || boundaryIndex > 0;
                break;
            }
            List<AgentCoreBridgeRunMessageEvent> mergedRows = new ArrayList<>(previous.getData());
            mergedRows.addAll(rows);
            Long nextCursor = findFirstDisplayMessageSeq(mergedRows);
            if (nextCursor == null || nextCursor.equals(cursor)) {
                hasMore = false;
                rows = mergedRows;
                break;
            }
            rows = mergedRows;
            cursor = nextCursor;
            hasMore = previous.getHasMore();
        }
        // Only the rows and the hasMore flag are carried into the new result object.
        AgentCoreBridgeRunMessagesResult result = new AgentCoreBridgeRunMessagesResult();
        result.setData(rows);
        result.setHasMore(hasMore);
        return result;
    }

    /**
     * An empty page, or one with no display rows, returns false, so no extension is attempted.
     */
    private boolean shouldLoadPreviousTurnPrefix(List<AgentCoreBridgeRunMessageEvent> rows) {
        AgentCoreBridgeDisplayMessage firstMessage = findFirstDisplayMessage(rows);
        return firstMessage != null && !isHumanMessage(firstMessage);
    }

    /**
     * Scans backwards so that the human message closest to the current page is the one chosen as
     * the turn start.
     */
    private int findLastHumanDisplayMessageIndex(List<AgentCoreBridgeRunMessageEvent> rows) {
        if (CollectionUtils.isEmpty(rows)) {
            return -1;
        }
        for (int i = rows.size() - 1; i >= 0; i--) {
            AgentCoreBridgeRunMessageEvent row = rows.get(i);
            if (isDisplayMessageRow(row) && isHumanMessage(row.getContent())) {
                return i;
            }
        }
        return -1;
    }

    private AgentCoreBridgeDisplayMessage findFirstDisplayMessage(List<AgentCoreBridgeRunMessageEvent> rows) {
        if (CollectionUtils.isEmpty(rows)) {
            return null;
        }
        for (AgentCoreBridgeRunMessageEvent row : rows) {
            if (isDisplayMessageRow(row)) {
                return row.getContent();
            }
        }
        return null;
    }

    /**
     * Non-display rows before the first display row are skipped, so the cursor always points at a
     * message row.
     */
    private Long findFirstDisplayMessageSeq(List<AgentCoreBridgeRunMessageEvent> rows) {
        if (CollectionUtils.isEmpty(rows)) {
            return null;
        }
        for (AgentCoreBridgeRunMessageEvent row : rows) {
            if (isDisplayMessageRow(row)) {
                return row.getSeq();
            }
        }
        return null;
    }

    /**
     * A blank category counts as a message row, but a row with null content never does.
     */
    private boolean isDisplayMessageRow(AgentCoreBridgeRunMessageEvent row) {
        return row != null
                && (StringUtils.isBlank(row.getCategory()) || StringUtils.equals(row.getCategory(), "message"))
                && row.getContent() != null;
    }

    /** 规范化分页 limit：null/非正数 -> 默认 50；超过上限 -> 200。 */
    private int normalizeHistoryPageLimit(Integer limit) {
        if (limit == null || limit <= 0) {
            return DEFAULT_HISTORY_PAGE_LIMIT;
        }
        return Math.min(limit, MAX_HISTORY_PAGE_LIMIT);
    }

    /** 原地清空 checkpoint 中的 messages（分页时消息以 run_events 为主数据源）。 */
    private void shrinkCheckpointMessages(AgentCoreBridgeThreadCheckPoint checkpoint) {
        if (checkpoint == null || checkpoint.getValues() == null) {
            return;
        }
        checkpoint.getValues().setMessages(new ArrayList<>());
    }

    /**
     * Always returns an empty list.
     */
    @Override
    @Deprecated
    public List<QueryResourceReferenceDTO> getQueryResourceReferences(String sessionId, String queryId, UserAuthority userAuthority) {
        return Collections.emptyList();
    }

    /**
     * A null id or name returns silently, while a missing or inaccessible session throws; the name
     * is trimmed and cut to 100 characters before being saved to both the cache and the
     * repository.
     */
    @Override
    public void renameSession(String sessionId, String name, UserAuthority userAuthority) {
        if (sessionId == null || name == null) {
            return;
        }

        AgentSession session = getSession(sessionId, userAuthority);
        if (session == null) {
            throw new IllegalArgumentException("Session not found: " + sessionId);
        }

        session.setName(truncateSessionName(name));
        saveSessionMeta(session);

        FineLoggerFactory.getLogger().info("Dora session renamed, sessionId={}", sessionId);
    }

    /**
     * Owner-or-admin access is enforced by getSession; the cache entry is removed before any
     * persistent data is deleted.
     */
    @Override
    public void deleteSession(String sessionId, UserAuthority userAuthority) {
        if (sessionId == null || userAuthority == null) {
            return;
        }

        AgentSession session = getSession(sessionId, userAuthority);
        if (session == null) {
            throw new IllegalArgumentException("Session not found: " + sessionId);
        }

        // 1. 关闭内存缓存
        sessionManager.closeSession(sessionId);

        // 2. 删除关联记录、会话记录和 bridge 线程
        try {
            // These two helpers catch their own failures, but a failure in sessionRepo.remove or
            // in logging skips the bridge thread deletion, because everything shares this try
            // block.
            removeScheduledConversationMapping(sessionId);
            removeResourceLibrarySession(sessionId);
            sessionRepo.remove(sessionId);
            FineLoggerFactory.getLogger().info(
                    "Dora session deleted, sessionId={}, sessionName={}, deletedByUserId={}",
                    sessionId, session.getName(), userAuthority.getUserId()
            );
            AgentCoreBridgeThreadDeleteResult result = bridgeConnector.deleteThread(session.getSessionId());
            FineLoggerFactory.getLogger().info("bridge thread deleted, threadId={} result={}", result.getThreadId(), result.getDeleted());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete session failed, sessionId={}", sessionId, e);
        }
    }

    /**
     * A missing repository bean or a failed delete is logged at info level and does not stop
     * session deletion.
     */
    private void removeScheduledConversationMapping(String sessionId) {
        try {
            ConversationContext.getBean(ScheduledPushConversationMappingRepo.class).deleteByConversationId(sessionId);
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().info("Scheduled push conversation mapping repo is unavailable when deleting session");
        }
    }

    private void removeResourceLibrarySession(String sessionId) {
        try {
            ConversationContext.getBean(ResourceLibrarySessionRepo.class).removeBySessionId(sessionId);
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().info("Resource library session repo is unavailable when deleting session");
        }
    }

    /**
     * 查看历史记录时，把该会话对应的定时推送未读数清零
     *
     * @param sessionId 会话 id
     */
    private void markScheduledConversationRead(String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return;
        }
        try {
            ScheduledPushConversationMappingRepo mappingRepo = ConversationContext.getBean(ScheduledPushConversationMappingRepo.class);
            List<ScheduledPushConversationMappingEntity> mappings = mappingRepo.findByConversationIds(Collections.singletonList(sessionId));
            for (ScheduledPushConversationMappingEntity mapping : mappings) {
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

    /**
     * The name is truncated before encoding, and the cache-only fields of the session are not
     * copied into the entity.
     */
    private DoraSessionEntity toEntity(AgentSession session) {
        DoraSessionEntity entity = new DoraSessionEntity();
        entity.setId(session.getSessionId());
        // doraSession表不兼容emoji表情，把emoji表情转成纯文本
        entity.setName(UnicodeUtil.encodeFourByteChars(truncateSessionName(session.getName())));
        entity.setUserId(session.getUserId());
        entity.setUserName(session.getUserName());
        entity.setCurrentTurn(session.getCurrentTurn());
        entity.setCreatedAt(session.getCreatedAt());
        entity.setLastActiveAt(session.getLastActiveAt());
        entity.setAgentId(session.getAgentId());
        return entity;
    }

    /**
     * A null currentTurn becomes 0. The authority comes from the caller, so the session takes
     * whatever identity the caller resolved.
     */
    private AgentSession fromEntity(DoraSessionEntity entity, UserAuthority userAuthority) {
        return FineAgentSession.builder()
                .sessionId(entity.getId())
                // 把编码后的纯文本还原为emoji表情
                .name(UnicodeUtil.decodeFourByteChars(entity.getName()))
                .userAuthority(userAuthority)
                .agentId(entity.getAgentId())
                .currentTurn(entity.getCurrentTurn() != null ? entity.getCurrentTurn() : 0)
                .createdAt(entity.getCreatedAt())
                .lastActiveAt(entity.getLastActiveAt())
                .build();
    }

    /**
     * Null or blank names are returned unchanged and untrimmed; otherwise a name with 120
     * characters after trimming is cut to its first 100.
     */
    private String truncateSessionName(String name) {
        if (StringUtils.isBlank(name)) {
            return name;
        }
        return StringUtils.left(name.trim(), MAX_SESSION_NAME_LENGTH);
    }
}
