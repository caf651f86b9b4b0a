/*
 * Builds, updates and serves shared snapshots of agent chat sessions, plus single-report
 * snapshots, stored through the snapshot repository as JSON text. Creating a share checks each
 * selected question id against the human message ids found in the bridge checkpoint and its run
 * events, then saves the items. Reading a share merges checkpoint and run-event messages and
 * splits them into turns that start at human messages. It keeps only the selected turns and can
 * strip thinking content from them. That trimmed list feeds the visible replay messages, the
 * artifact whitelist, the filtered progress steps of a stripped checkpoint and the BI resource
 * groups shown to visitors. Whitelists are kept per share id in a concurrent in-memory map that
 * both the detail call and on-demand lookups fill.
 */
package com.solberix.plugin.dora.agent.service.share;

import com.alibaba.fastjson2.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.UnicodeUtil;
import com.solberix.plugin.copilot.CopilotUtils;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.core.message.AgentChatMessageData;
import com.solberix.plugin.dora.agent.core.session.AgentMessage;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.QueryResourceReference;
import com.solberix.plugin.dora.agent.core.session.QueryResourceReferenceType;
import com.solberix.plugin.dora.agent.entity.share.DoraShareSnapshotEntity;
import com.solberix.plugin.dora.agent.repository.DoraShareSnapshotRepo;
import com.solberix.plugin.dora.agent.service.agents.AgentAuthService;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeDisplayMessageUtils;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeDisplayMessage;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunMessageEvent;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunMessagesResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadCheckPoint;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadHistory;
import com.solberix.plugin.dora.agent.service.chat.resource.AgentChatBiResourceSupport;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.dto.AgentChatResourcesDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentDisplayInfoDTO;
import com.solberix.plugin.dora.agent.service.dto.ReportShareSnapshotDataDTO;
import com.solberix.plugin.dora.agent.service.dto.ReportShareSnapshotDetailDTO;
import com.solberix.plugin.dora.agent.service.dto.ShareSnapshotDTO;
import com.solberix.plugin.dora.agent.service.dto.ShareSnapshotDetailDTO;
import com.solberix.plugin.dora.agent.service.dto.UploadFileItemDTO;
import com.solberix.plugin.dora.agent.service.dto.UploadFileListDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.DataCenterNodeDTO;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.solberix.plugin.dora.agent.service.skill.report.ReportSkillResultData;
import com.solberix.plugin.dora.agent.service.upload.UploadProxyService;
import com.solberix.plugin.dora.auth.service.DoraShareConfigService;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Dora 对话分享快照 Service 实现
 */
@AutoBind
public class FineDoraShareSnapshotService implements DoraShareSnapshotService {

    /**
     * A report block inside a full report opens with this prefix, the report id, any further label
     * text and the suffix, and closes with the end prefix, the id and the suffix.
     * extractReportContentByReportId returns the text between the two labels.
     */
    private static final String REPORT_START_LABEL_PREFIX = "<<<FDA_BLOCK_START:report?id=";
    private static final String REPORT_END_LABEL_PREFIX = "<<<FDA_BLOCK_END:";
    private static final String REPORT_LABEL_SUFFIX = ">>>";
    /**
     * Passed as the row limit whenever run-event messages are listed from the bridge, both for
     * validation at creation and for merging when reading a share.
     */
    private static final int HISTORY_RUN_EVENTS_LIMIT = 10000;
    /**
     * The progressUi value under which progress steps are replayed. It is also filled in as the
     * default when the bridge gives none but the trimmed checkpoint still holds steps.
     */
    private static final String PROGRESS_UI_UNIFIED = "unified";
    private static final String MESSAGE_TYPE_AI = "ai";
    private static final java.util.regex.Pattern MARKDOWN_ARTIFACT_LINK_PATTERN =
            java.util.regex.Pattern.compile("!?\\[[^\\]]*\\]\\((file://[^)\\s]+|/mnt/user-data/outputs/[^)\\s]+)\\)");
    /**
     * Only tool calls with this name whose args map holds a list under this key contribute
     * artifact paths.
     */
    private static final String PRESENT_FILES_TOOL_NAME = "present_files";
    private static final String PRESENT_FILES_ARG_KEY = "filepaths";
    /**
     * Only normalized artifact paths under the outputs prefix enter a whitelist.
     * isShareUploadedFilePath accepts only decoded paths under the uploads prefix.
     */
    private static final String OUTPUTS_PATH_PREFIX = "/mnt/user-data/outputs/";
    private static final String UPLOADS_PATH_PREFIX = "/mnt/user-data/uploads/";
    /**
     * Connector id used when a resource carries no connectorId. createConnectorGroup gives this
     * group the fixed display name below, while every other group uses its own id as its name.
     */
    private static final String DEFAULT_BI_CONNECTOR_ID = "bi-connect-default";
    private static final String DEFAULT_BI_CONNECTOR_NAME = "SolbeRix";
    private static final String BI_CONNECTOR_TYPE = "bi";
    /**
     * Validation, turn splitting and share building compare against "human" exactly.
     * fillSessionResources also accepts "human" in any case and the class-name form.
     */
    private static final String MESSAGE_TYPE_HUMAN = "human";
    private static final String MESSAGE_TYPE_HUMAN_CLASS = "HumanMessage";
    /**
     * Resource type codes produced by toResourceType. Any raw type other than "dashboard" or
     * "bi_catalog_table" maps to the subject type.
     */
    private static final String RESOURCE_TYPE_SUBJECT = "SUBJECT";
    private static final String RESOURCE_TYPE_DASHBOARD = "DASHBOARD";
    private static final String RESOURCE_TYPE_BI_CATALOG_TABLE = "BI_CATALOG_TABLE";

    /** artifact 白名单本地缓存：shareId → Set<path> */
    private final Map<String, Set<String>> artifactWhitelistCache = new ConcurrentHashMap<>();

    /**
     * Collaborators resolved once in the constructor. Besides these, the only instance state is
     * the whitelist cache above.
     */
    private final DoraSessionService sessionService;
    private final DoraShareSnapshotRepo snapshotRepo;
    private final AgentService agentService;
    private final AgentAuthService agentAuthService;
    private final AgentCoreBridgeConnector bridgeConnector;
    private final DoraShareConfigService shareConfigService;
    private final UploadProxyService uploadProxyService;
    private final DataCenterService dataCenterService;

    /**
     * Each collaborator is fetched from ConversationContext when the service is constructed, not
     * on each call.
     */
    public FineDoraShareSnapshotService() {
        this.sessionService = ConversationContext.getBean(DoraSessionService.class);
        this.snapshotRepo = ConversationContext.getBean(DoraShareSnapshotRepo.class);
        this.agentService = ConversationContext.getBean(AgentService.class);
        this.agentAuthService = ConversationContext.getBean(AgentAuthService.class);
        this.bridgeConnector = ConversationContext.getBean(AgentCoreBridgeConnector.class);
        this.shareConfigService = ConversationContext.getBean(DoraShareConfigService.class);
        this.uploadProxyService = ConversationContext.getBean(UploadProxyService.class);
        this.dataCenterService = ConversationContext.getBean(DataCenterService.class);
    }

    /**
     * Checks run in this order: items are non-empty, the session is returned for the caller, a
     * checkpoint with values exists, every item's queryId is a known human message id, and finally
     * the visibility is checked against the public-share switch. The stored agent id is taken from
     * the session record.
     */
    @Override
    public ShareSnapshotDTO createShareSnapshot(String agentId, String sessionId, List<ShareSnapshotItem> items,
                                                String visibility, boolean replayEnabled, UserAuthority userAuthority) {
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException("Share items cannot be empty");
        }
        // A null session ends the call before any bridge request is made.
        AgentSession session = sessionService.getSession(sessionId, userAuthority);
        if (session == null) {
            throw new IllegalArgumentException("Session not found: " + sessionId);
        }
        // getLatestCheckpoint throws when the bridge has no checkpoint or no checkpoint values, so
        // a session without bridge history cannot be shared.
        AgentCoreBridgeThreadCheckPoint latestCheckpoint = getLatestCheckpoint(sessionId);
        // Run events can add human message ids that the checkpoint lacks. A failed fetch yields
        // null, and validation then uses the checkpoint ids alone.
        AgentCoreBridgeRunMessagesResult runMessagesForValidation = fetchRunEventMessages(sessionId);
        validateShareItems(items, latestCheckpoint, runMessagesForValidation);

        // requirePublicShareEnabled throws SharePublicDisabledException when the target is public
        // while public sharing is switched off. Non-public targets always pass.
        ShareVisibility targetVisibility = ShareVisibility.fromCode(visibility);
        requirePublicShareEnabled(targetVisibility);
        // A random UUID with its dashes removed gives a 32-character hexadecimal id.
        String shareId = UUID.randomUUID().toString().replace("-", "");
        DoraShareSnapshotEntity entity = new DoraShareSnapshotEntity();
        entity.setId(shareId);
        entity.setAgentId(session.getAgentId());
        entity.setSessionId(sessionId);
        entity.setUserId(userAuthority.getUserId());
        entity.setUserName(userAuthority.getUserName());
        entity.setVisibility(targetVisibility.getCode());
        entity.setReplayEnabled(replayEnabled);
        // Items are saved as a JSON array with four-byte characters encoded by UnicodeUtil.
        // readShareItems and computeShareArtifactWhitelist reverse this with decodeFourByteChars
        // before parsing.
        entity.setSnapshotData(UnicodeUtil.encodeFourByteChars(JSON.toJSONString(items)));
        entity.setCreatedAt(System.currentTimeMillis());

        // Any save failure is logged and rethrown as a RuntimeException whose message is localized
        // to the session user's locale, with the original exception as its cause.
        try {
            snapshotRepo.save(entity);
            FineLoggerFactory.getLogger().info("Share snapshot created, shareId={}, sessionId={}", shareId, sessionId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save share snapshot failed, sessionId={}", sessionId, e);
            throw new RuntimeException(
                    DoraI18nUtils.getText(session.getUserLocale(), "Fine-Plugin-ChatBI_Dora_Share_Snapshot_Create_Failed"), e);
        }

        ShareSnapshotDTO dto = new ShareSnapshotDTO();
        dto.setShareId(shareId);
        return dto;
    }

    /**
     * Builds one item for each question turn that received at least one "ai" message, all sharing
     * the same includeThinking flag. It then hands them to createShareSnapshot, which fetches the
     * checkpoint and run events again to validate them.
     */
    @Override
    public ShareSnapshotDTO createAllShareSnapshot(String agentId, String sessionId, boolean includeThinking,
                                                   String visibility, boolean replayEnabled, UserAuthority userAuthority) {
        AgentSession session = sessionService.getSession(sessionId, userAuthority);
        if (session == null) {
            throw new IllegalArgumentException("Session not found: " + sessionId);
        }
        // Throws here when there is no checkpoint, before any items are built.
        AgentCoreBridgeThreadCheckPoint latestCheckpoint = getLatestCheckpoint(sessionId);
        List<ShareSnapshotItem> items = buildAllShareItems(sessionId, latestCheckpoint, includeThinking);
        // A session whose questions have no AI reply yet produces no items and is rejected with
        // the same message as an empty manual selection.
        if (items.isEmpty()) {
            throw new IllegalArgumentException("Share items cannot be empty");
        }
        return createShareSnapshot(agentId, sessionId, items, visibility, replayEnabled, userAuthority);
    }

    /**
     * Only the visibility and the replay flag change; the stored items and session link stay as
     * created. The id is trimmed before lookup, and the caller's user id must equal the stored
     * creator id exactly.
     */
    @Override
    public ShareSnapshotDTO updateShareSnapshotConfig(String shareId, String visibility, boolean replayEnabled,
                                                      UserAuthority userAuthority) {
        if (StringUtils.isBlank(shareId)) {
            throw new IllegalArgumentException("shareId cannot be empty");
        }
        DoraShareSnapshotEntity entity = snapshotRepo.findById(shareId.trim());
        if (entity == null) {
            throw new IllegalArgumentException("Share snapshot not found: " + shareId);
        }
        if (!StringUtils.equals(entity.getUserId(), userAuthority.getUserId())) {
            throw new IllegalArgumentException("Only the creator can update share snapshot config: " + shareId);
        }
        // The same public-share switch check as at creation, so a share cannot be switched to
        // public while public sharing is off.
        ShareVisibility targetVisibility = ShareVisibility.fromCode(visibility);
        requirePublicShareEnabled(targetVisibility);
        entity.setVisibility(targetVisibility.getCode());
        entity.setReplayEnabled(replayEnabled);
        snapshotRepo.update(entity);

        ShareSnapshotDTO dto = new ShareSnapshotDTO();
        dto.setShareId(entity.getId());
        return dto;
    }

    /**
     * Steps run in order: access check, agent reachability, item parsing, an optional agent
     * lookup, then bridge replay data. Failures in the last two are logged and leave agentInfo, or
     * the messages and checkpoint, unset instead of failing the request.
     */
    @Override
    public ShareSnapshotDetailDTO getShareSnapshotDetail(String shareId, ShareVisitor visitor,
                                                         UserAuthority userAuthority) {
        if (shareId == null || shareId.trim().isEmpty()) {
            throw new IllegalArgumentException("shareId cannot be empty");
        }
        DoraShareSnapshotEntity entity = snapshotRepo.findById(shareId);
        if (entity == null) {
            throw new IllegalArgumentException("Share snapshot not found: " + shareId);
        }
        ShareAccessGuard.requireVisible(entity, visitor, shareConfigService.isPublicShareEnabled());
        // 非公开分享下，AGENT_AUTHORIZED 访客需通过 Agent 可达校验
        checkAgentReachability(entity, visitor, userAuthority, shareId);
        // Unreadable snapshot data yields an empty list here. No turn then matches, so the replay
        // carries no messages.
        List<ShareSnapshotItem> shareItems = readShareItems(entity, shareId);

        AgentDisplayInfoDTO agentInfo = null;
        if (entity.getAgentId() != null) {
            try {
                // Only the published agent is looked up. If none is found, or the lookup throws,
                // agentInfo stays null.
                AgentBean agentBean = agentService.getPublishedAgentById(entity.getAgentId());
                if (agentBean != null) {
                    agentInfo = AgentDisplayInfoDTO.fromBean(agentBean);
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Get agent info failed, agentId={}", entity.getAgentId(), e);
            }
        }

        ShareSnapshotDetailDTO detailDTO = new ShareSnapshotDetailDTO();
        detailDTO.setShareId(shareId);
        detailDTO.setAgentInfo(agentInfo);
        detailDTO.setUserName(entity.getUserName());
        detailDTO.setVisibility(ShareVisibility.fromCode(entity.getVisibility()).getCode());
        // Boolean.TRUE.equals maps a null stored flag to false.
        detailDTO.setReplayEnabled(Boolean.TRUE.equals(entity.getReplayEnabled()));
        detailDTO.setCreatedAt(entity.getCreatedAt());
        detailDTO.setShareItems(shareItems);

        // 从 AgentCoreBridge 获取完整历史消息，做裁剪交给前端回放
        if (StringUtils.isNotBlank(entity.getSessionId())) {
            try {
                // threadId is set before the message work, so a failure further down can leave a
                // detail that has a threadId but no messages.
                AgentCoreBridgeThreadHistory threadHistory = bridgeConnector.getThreadHistory(entity.getSessionId());
                if (threadHistory != null && threadHistory.getCheckpoint() != null) {
                    detailDTO.setThreadId(threadHistory.getThreadId());
                    AgentCoreBridgeThreadCheckPoint latestCheckpoint = threadHistory.getCheckpoint();
                    // Checkpoint messages are merged with the thread's run-event messages. When no
                    // run events load, the checkpoint copy is used alone.
                    List<AgentCoreBridgeDisplayMessage> mergedMessages = buildMergedDisplayMessages(entity.getSessionId(), latestCheckpoint);
                    // Visible messages follow each item's includeThinking flag, so a turn shared
                    // without thinking loses its tool messages, tool calls and reasoning here.
                    List<AgentCoreBridgeDisplayMessage> sharedMessages = extractSharedDisplayMessages(mergedMessages, shareItems, true);
                    detailDTO.setMessages(sharedMessages);
                    // 预热 artifact 白名单缓存（失败不阻断）；含 present_files args 与 markdown 链接双通道
                    Set<String> artifactWhitelist = safeExtractArtifactWhitelist(shareId, sharedMessages);
                    // The whitelist computed just above from the visible messages has also
                    // replaced any cached entry for this share id.
                    String bridgeProgressUi = threadHistory.getProgressUi();
                    // progressUi 为空或为 "unified" 时才回放进度步骤
                    boolean includeProgressSteps =
                            StringUtils.isBlank(bridgeProgressUi) || PROGRESS_UI_UNIFIED.equals(bridgeProgressUi);
                    // 进度步骤按已选问题裁剪，避免未选中的过程泄露给访客
                    List<AgentCoreBridgeDisplayMessage> sharedProgressMessages = includeProgressSteps
                            ? extractSharedDisplayMessages(mergedMessages, shareItems, false)
                            : new ArrayList<>();
                    // The whitelist decides which checkpoint artifacts survive, and the progress
                    // message list decides which steps survive. Progress messages are trimmed
                    // without the thinking filter, so tool call ids from turns shared without
                    // thinking still match their steps. When steps are not replayed the list is
                    // empty and every step is dropped.
                    AgentCoreBridgeThreadCheckPoint shareCheckpoint =
                            buildShareStateCheckpoint(latestCheckpoint, artifactWhitelist, sharedProgressMessages);
                    detailDTO.setCheckpoint(shareCheckpoint);
                    // bridgeProgressUi 非空直接返回；为空但 checkpoint 含进度节点时补 "unified"；其它情况 null。
                    detailDTO.setProgressUi(resolveShareProgressUi(bridgeProgressUi, shareCheckpoint));
                }
            } catch (Exception e) {
                // Any bridge or trimming exception is logged and swallowed, so the caller still
                // gets the snapshot header and items.
                FineLoggerFactory.getLogger().error("Get AgentCoreBridge thread history failed, shareId={}, sessionId={}", shareId, entity.getSessionId(), e);
            }
        }
        return detailDTO;
    }

    /**
     * 解析分享详情 progressUi 回填值。
     * <ul>
     *   <li>上游 bridgeProgressUi 非空 → 原样透传。</li>
     *   <li>上游为空但裁剪 checkpoint 含进度节点 → 补 "unified" 默认值。</li>
     *   <li>上游为空且无进度节点 → null。</li>
     * </ul>
     */
    private String resolveShareProgressUi(String bridgeProgressUi, AgentCoreBridgeThreadCheckPoint shareCheckpoint) {
        if (StringUtils.isNotBlank(bridgeProgressUi)) {
            return bridgeProgressUi;
        }
        // With a blank bridge value, steps survive trimming only when a shared message matched
        // them. "unified" is therefore returned only when at least one step was kept.
        if (shareCheckpoint != null && shareCheckpoint.getValues() != null
                && !CollectionUtils.isEmpty(shareCheckpoint.getValues().getSteps())) {
            return PROGRESS_UI_UNIFIED;
        }
        return null;
    }

    /**
     * Requires a visible snapshot with a session id and lists that session's uploaded files. A
     * null locale falls back to Locale.CHINA.
     */
    @Override
    public UploadFileListDTO getShareUploadedFileList(String shareId, ShareVisitor visitor,
                                                      UserAuthority userAuthority, Locale locale) {
        DoraShareSnapshotEntity entity = requireVisibleSnapshot(shareId, visitor, userAuthority);
        String sessionId = requireSnapshotSessionId(entity, shareId);
        return uploadProxyService.listFiles(sessionId, locale == null ? Locale.CHINA : locale);
    }

    /**
     * Returns the published agent's data source nodes together with their ancestor nodes. The
     * result is an empty list when the snapshot has no agent id or no published agent is found.
     */
    @Override
    public List<DataCenterNodeDTO> getShareDatasourceDetails(String shareId, ShareVisitor visitor,
                                                             UserAuthority userAuthority) {
        DoraShareSnapshotEntity entity = requireVisibleSnapshot(shareId, visitor, userAuthority);
        if (StringUtils.isBlank(entity.getAgentId())) {
            return new ArrayList<>();
        }
        AgentBean agentBean = agentService.getPublishedAgentById(entity.getAgentId());
        if (agentBean == null) {
            return new ArrayList<>();
        }
        return resolveDatasourceDetails(agentBean.getDatasourceIds());
    }

    /**
     * Collects the BI resources attached to human messages of the shared turns only. With no
     * stored items or no bridge checkpoint, the DTO carries just the session id. Unlike the detail
     * call, bridge exceptions here reach the caller.
     */
    @Override
    public AgentChatResourcesDTO getShareSessionResources(String shareId, ShareVisitor visitor,
                                                          UserAuthority userAuthority) {
        DoraShareSnapshotEntity entity = requireVisibleSnapshot(shareId, visitor, userAuthority);
        String sessionId = requireSnapshotSessionId(entity, shareId);
        AgentChatResourcesDTO dto = new AgentChatResourcesDTO();
        dto.setSessionId(sessionId);
        List<ShareSnapshotItem> shareItems = readShareItems(entity, shareId);
        if (CollectionUtils.isEmpty(shareItems)) {
            return dto;
        }
        AgentCoreBridgeThreadHistory threadHistory = bridgeConnector.getThreadHistory(sessionId);
        if (threadHistory == null || threadHistory.getCheckpoint() == null) {
            return dto;
        }
        // Uses the same trimming as the artifact whitelist, thinking filter included. Human
        // messages are never stripped, so the resources they carry always remain.
        List<AgentCoreBridgeDisplayMessage> sharedMessages =
                buildShareDisplayMessages(sessionId, threadHistory.getCheckpoint(), shareItems);
        fillSessionResources(dto, sharedMessages);
        return dto;
    }

    @Override
    public boolean isShareUploadedFilePath(String shareId, String path) {
        if (StringUtils.isBlank(path)) {
            return false;
        }
        // Normalization returns null for blank input, for strings that cannot be percent-decoded
        // and for file URLs that fail to parse. All of these are rejected here.
        String normalizedPath = normalizeUploadPath(path);
        if (StringUtils.isBlank(normalizedPath) || !normalizedPath.startsWith(UPLOADS_PATH_PREFIX)) {
            return false;
        }
        // 逐条对比上传文件的 path / virtualPath / markdownPath / markdownVirtualPath，
        // 命中任一即为分享快照允许访问的上传产物。
        DoraShareSnapshotEntity entity = requireSnapshot(shareId);
        // An unknown share id, or a snapshot with no session, throws instead of returning false.
        UploadFileListDTO uploadFileList = uploadProxyService.listFiles(
                requireSnapshotSessionId(entity, shareId), Locale.CHINA);
        if (uploadFileList == null || CollectionUtils.isEmpty(uploadFileList.getFiles())) {
            return false;
        }
        for (UploadFileItemDTO file : uploadFileList.getFiles()) {
            // Null entries are skipped. A match on any one of the four path fields, each
            // normalized the same way, accepts the path.
            if (file == null) {
                continue;
            }
            if (matchesUploadPath(normalizedPath, file.getPath())
                    || matchesUploadPath(normalizedPath, file.getVirtualPath())
                    || matchesUploadPath(normalizedPath, file.getMarkdownPath())
                    || matchesUploadPath(normalizedPath, file.getMarkdownVirtualPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks up the parent chain from each data source id and adds each node once, in first-seen
     * order. A walk stops at a blank parent, an id already collected or a missing node. For
     * example, ids [t1, t2] with t1→f1→root and t2→f1 give t1, f1, root, t2, because the walk from
     * t2 stops at f1, which is already present.
     */
    private List<DataCenterNodeDTO> resolveDatasourceDetails(List<String> datasourceIds) {
        if (CollectionUtils.isEmpty(datasourceIds)) {
            return new ArrayList<>();
        }
        Map<String, DataCenterNodeDTO> nodeMap = new LinkedHashMap<>();
        for (String datasourceId : datasourceIds) {
            if (StringUtils.isBlank(datasourceId)) {
                continue;
            }
            String currentId = datasourceId;
            // The containsKey test also ends the walk if a parent chain loops back to a node
            // collected earlier.
            while (StringUtils.isNotBlank(currentId) && !nodeMap.containsKey(currentId)) {
                DataCenterNodeBean bean = dataCenterService.getById(currentId);
                if (bean == null) {
                    break;
                }
                nodeMap.put(currentId, DataCenterNodeDTO.fromBean(bean));
                currentId = bean.getParentId();
            }
        }
        return new ArrayList<>(nodeMap.values());
    }

    /**
     * Reads only human messages that have additional kwargs, converting their "resources" entry
     * into public resource maps. Resources are deduplicated by type, id, entry id and engine type
     * across all messages and grouped by connector id in first-seen order.
     */
    private void fillSessionResources(AgentChatResourcesDTO dto, List<AgentCoreBridgeDisplayMessage> messages) {
        if (dto == null || CollectionUtils.isEmpty(messages)) {
            return;
        }
        Map<String, AgentChatResourcesDTO.ConnectorGroup> groupMap = new LinkedHashMap<>();
        Set<String> resourceKeys = new HashSet<>();
        for (AgentCoreBridgeDisplayMessage message : messages) {
            if (!isHumanMessage(message) || message.getAdditionalKwargs() == null) {
                continue;
            }
            List<Map<String, Object>> resources = AgentChatBiResourceSupport.toPublicResources(
                    message.getAdditionalKwargs().get("resources"));
            for (Map<String, Object> resource : resources) {
                AgentChatResourcesDTO.Resource sessionResource = buildSessionResource(resource);
                String resourceKey = buildSessionResourceKey(sessionResource);
                // The key is built from the finished resource, so two raw maps that differ only in
                // name or source id count as one. The first of them wins.
                if (!resourceKeys.add(resourceKey)) {
                    continue;
                }
                // The group is chosen from the raw map's connectorId, not from the built resource.
                // A blank id falls into the default BI group.
                String connectorId = stringValue(resource.get("connectorId"));
                if (StringUtils.isBlank(connectorId)) {
                    connectorId = DEFAULT_BI_CONNECTOR_ID;
                }
                AgentChatResourcesDTO.ConnectorGroup group = groupMap.computeIfAbsent(connectorId, this::createConnectorGroup);
                group.getResources().add(sessionResource);
            }
        }
        for (AgentChatResourcesDTO.ConnectorGroup group : groupMap.values()) {
            // Counts are set only after every message is read, so each count equals the final size
            // of its group's list.
            group.setResourceCount(group.getResources().size());
            dto.getConnectors().add(group);
        }
    }

    /**
     * Accepts "human" in any case, or exactly "HumanMessage". Null messages and blank types are
     * not human.
     */
    private boolean isHumanMessage(AgentCoreBridgeDisplayMessage message) {
        if (message == null || StringUtils.isBlank(message.getType())) {
            return false;
        }
        if (StringUtils.equalsIgnoreCase(MESSAGE_TYPE_HUMAN, message.getType())) {
            return true;
        }
        return StringUtils.equals(MESSAGE_TYPE_HUMAN_CLASS, message.getType());
    }

    /**
     * Used through computeIfAbsent, so each connector id creates its group only once per call.
     */
    private AgentChatResourcesDTO.ConnectorGroup createConnectorGroup(String connectorId) {
        AgentChatResourcesDTO.ConnectorGroup group = new AgentChatResourcesDTO.ConnectorGroup();
        group.setConnectorId(connectorId);
        group.setConnectorName(DEFAULT_BI_CONNECTOR_ID.equals(connectorId) ? DEFAULT_BI_CONNECTOR_NAME : connectorId);
        group.setConnectorType(BI_CONNECTOR_TYPE);
        return group;
    }

    /**
     * Values from the resource map take precedence. The data center node resolved from the map
     * fills in name, source id, entry id and analysis type when the map lacks them, and it alone
     * supplies the parent id and parent path. Engine type and table type come only from the map.
     */
    private AgentChatResourcesDTO.Resource buildSessionResource(Map<String, Object> resource) {
        DataCenterNodeBean node = AgentChatBiResourceSupport.resolveDataCenterNode(resource);
        AgentChatResourcesDTO.Resource sessionResource = new AgentChatResourcesDTO.Resource();
        sessionResource.setId(stringValue(resource.get("id")));
        sessionResource.setName(resolveResourceName(resource, node));
        sessionResource.setResourceType(toResourceType(stringValue(resource.get("type"))));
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
     * Null parts become empty strings, so a resource with no id, entry id or engine type still
     * gets a key such as "SUBJECT:::".
     */
    private String buildSessionResourceKey(AgentChatResourcesDTO.Resource resource) {
        return StringUtils.defaultString(resource.getResourceType()) + ":"
                + StringUtils.defaultString(resource.getId()) + ":"
                + StringUtils.defaultString(resource.getEntryId()) + ":"
                + StringUtils.defaultString(resource.getEngineType());
    }

    private String resolveResourceName(Map<String, Object> resource, DataCenterNodeBean node) {
        String name = stringValue(resource.get("name"));
        if (StringUtils.isNotBlank(name)) {
            return name;
        }
        return node == null ? null : node.getNodeName();
    }

    /**
     * The comparison is exact and case-sensitive: null, unknown values and "Dashboard" all become
     * the subject type.
     */
    private String toResourceType(String type) {
        if ("dashboard".equals(type)) {
            return RESOURCE_TYPE_DASHBOARD;
        }
        if ("bi_catalog_table".equals(type)) {
            return RESOURCE_TYPE_BI_CATALOG_TABLE;
        }
        return RESOURCE_TYPE_SUBJECT;
    }

    /**
     * Collects node names from the parent upward, then reverses them so the root comes first. For
     * example, parent p named "Sales" under a root named "All" gives "All/Sales". Blank names are
     * skipped, the visited set ends a looping chain, and any lookup exception gives an empty path.
     */
    private String buildParentPath(String parentId) {
        if (StringUtils.isBlank(parentId)) {
            return "";
        }
        try {
            List<String> names = new ArrayList<>();
            String currentId = parentId;
            Set<String> visitedIds = new HashSet<>();
            while (StringUtils.isNotBlank(currentId) && visitedIds.add(currentId)) {
                DataCenterNodeBean parent = dataCenterService.getById(currentId);
                if (parent == null) {
                    break;
                }
                if (StringUtils.isNotBlank(parent.getNodeName())) {
                    names.add(parent.getNodeName());
                }
                currentId = parent.getParentId();
            }
            Collections.reverse(names);
            return String.join("/", names);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DoraShare] Build BI resource parent path failed, parentId={}",
                    parentId, e);
            return "";
        }
    }

    /**
     * A blank or whitespace-only primary value counts as missing and gives the fallback.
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
     * Any object is rendered with String.valueOf and trimmed. An empty result becomes null, so
     * callers treat "  " the same as an absent value.
     */
    private String stringValue(Object value) {
        if (value == null) {
            return null;
        }
        String result = String.valueOf(value).trim();
        return result.isEmpty() ? null : result;
    }

    /**
     * Numbers are truncated with intValue, so 2.9 becomes 2. Other values must parse as a plain
     * integer after trimming, otherwise the result is null; "2.0" gives null.
     */
    private Integer integerValue(Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = stringValue(value);
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Never throws. A parse failure is logged and yields an empty list, and a null parse result
     * also gives an empty list.
     */
    private List<ShareSnapshotItem> readShareItems(DoraShareSnapshotEntity entity, String shareId) {
        List<ShareSnapshotItem> shareItems = new ArrayList<>();
        try {
            List<ShareSnapshotItem> itemList = ConversationMapper.readList(
                    UnicodeUtil.decodeFourByteChars(entity.getSnapshotData()),
                    new TypeReference<List<ShareSnapshotItem>>() {});
            if (itemList != null) {
                shareItems.addAll(itemList);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Deserialize share snapshot data failed, shareId={}", shareId, e);
        }
        return shareItems;
    }

    /**
     * The common gate for the file, data source and resource endpoints. It checks existence, then
     * the ShareAccessGuard check with the current public-share switch, then agent reachability, in
     * that order.
     */
    private DoraShareSnapshotEntity requireVisibleSnapshot(String shareId, ShareVisitor visitor,
                                                           UserAuthority userAuthority) {
        DoraShareSnapshotEntity entity = requireSnapshot(shareId);
        ShareAccessGuard.requireVisible(entity, visitor, shareConfigService.isPublicShareEnabled());
        checkAgentReachability(entity, visitor, userAuthority, shareId);
        return entity;
    }

    /**
     * 非公开分享且访客为 AGENT_AUTHORIZED 时，需通过 {@code agentAuthService.userAgentAccessible} 校验；
     * 公开分享及其它访客类型跳过。
     */
    private void checkAgentReachability(DoraShareSnapshotEntity entity, ShareVisitor visitor,
                                        UserAuthority userAuthority, String shareId) {
        if (ShareVisibility.fromCode(entity.getVisibility()).isPublic()) {
            return;
        }
        if (visitor != ShareVisitor.AGENT_AUTHORIZED) {
            return;
        }
        // With no caller authority or no stored agent id, the method returns without consulting
        // agentAuthService.
        if (userAuthority == null || StringUtils.isBlank(entity.getAgentId())) {
            return;
        }
        if (!agentAuthService.userAgentAccessible(userAuthority, entity.getAgentId())) {
            throw new SharePermissionDeniedException(shareId);
        }
    }

    /**
     * Trims the id before lookup. Blank and unknown ids both throw IllegalArgumentException.
     */
    private DoraShareSnapshotEntity requireSnapshot(String shareId) {
        if (StringUtils.isBlank(shareId)) {
            throw new IllegalArgumentException("shareId cannot be empty");
        }
        DoraShareSnapshotEntity entity = snapshotRepo.findById(shareId.trim());
        if (entity == null) {
            throw new IllegalArgumentException("Share snapshot not found: " + shareId);
        }
        return entity;
    }

    /**
     * Returns the trimmed session id. A null entity is treated like a snapshot without a session.
     */
    private String requireSnapshotSessionId(DoraShareSnapshotEntity entity, String shareId) {
        if (entity == null || StringUtils.isBlank(entity.getSessionId())) {
            throw new IllegalArgumentException("Share snapshot has no session: " + shareId);
        }
        return entity.getSessionId().trim();
    }

    /**
     * targetPath is already normalized and non-null. A candidate that normalizes to null never
     * matches, because equals(null) is false.
     */
    private boolean matchesUploadPath(String targetPath, String candidatePath) {
        return targetPath.equals(normalizeUploadPath(candidatePath));
    }

    /**
     * A file URL is parsed and reduced to its percent-decoded path, and any other string is
     * percent-decoded as it is. URLDecoder also turns "+" into a space, so "a+b.csv" becomes "a
     * b.csv" on both sides of a comparison.
     */
    private String normalizeUploadPath(String path) {
        if (StringUtils.isBlank(path)) {
            return null;
        }
        String trimmed = path.trim();
        if (trimmed.startsWith("file://")) {
            try {
                // A malformed URL makes the constructor throw, which returns null.
                java.net.URL url = new java.net.URL(trimmed);
                if (!"file".equalsIgnoreCase(url.getProtocol())) {
                    return null;
                }
                return decodeUploadPath(url.getPath());
            } catch (Exception e) {
                return null;
            }
        }
        return decodeUploadPath(trimmed);
    }

    /**
     * An invalid escape such as "%zz" makes URLDecoder throw IllegalArgumentException, which is
     * caught and turned into null.
     */
    private String decodeUploadPath(String path) {
        try {
            return URLDecoder.decode(path, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Finds the first REPORT reference of the query in the caller's session and parses its
     * payload. It then stores the matching report block, or the whole report when no block
     * matches, as JSON under a new share id. The agent id is stored as the caller passed it.
     */
    @Override
    public ShareSnapshotDTO createReportShareSnapshot(String agentId, String sessionId, String queryId, UserAuthority userAuthority) {
        if (StringUtils.isBlank(sessionId)) {
            throw new IllegalArgumentException("sessionId cannot be empty");
        }
        if (StringUtils.isBlank(queryId)) {
            throw new IllegalArgumentException("queryId cannot be empty");
        }
        AgentSession session = sessionService.getSession(sessionId, userAuthority);
        if (session == null) {
            throw new IllegalArgumentException("Session not found: " + sessionId);
        }
        QueryResourceReference reportReference = findReportReference(session, queryId);
        if (reportReference == null || StringUtils.isBlank(reportReference.getId())) {
            throw new IllegalArgumentException("Report reference not found, queryId=" + queryId);
        }
        String reportId = reportReference.getId();
        // extractReportSnapshot returns null when the payload cannot be parsed, which ends as the
        // empty-snapshot error below.
        String reportSnapshot = extractReportSnapshot(reportReference, queryId);
        if (StringUtils.isBlank(reportSnapshot)) {
            throw new IllegalArgumentException("Report snapshot is empty, queryId=" + queryId);
        }

        ReportShareSnapshotDataDTO reportDataDTO = new ReportShareSnapshotDataDTO();
        reportDataDTO.setSessionId(sessionId);
        reportDataDTO.setQueryId(queryId);
        reportDataDTO.setReportId(reportId);
        reportDataDTO.setReportSnapshot(reportSnapshot);

        String shareId = UUID.randomUUID().toString().replace("-", "");
        DoraShareSnapshotEntity entity = new DoraShareSnapshotEntity();
        entity.setId(shareId);
        entity.setAgentId(agentId);
        entity.setSessionId(sessionId);
        entity.setUserId(userAuthority.getUserId());
        entity.setUserName(userAuthority.getUserName());
        // The data here is a single object rather than an item list. getReportShareSnapshotDetail
        // reads it back with ConversationMapper.read.
        entity.setSnapshotData(UnicodeUtil.encodeFourByteChars(JSON.toJSONString(reportDataDTO)));
        entity.setCreatedAt(System.currentTimeMillis());

        try {
            snapshotRepo.save(entity);
            FineLoggerFactory.getLogger().info(
                    "Report share snapshot created, shareId={}, sessionId={}, queryId={}",
                    shareId, sessionId, queryId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Save report share snapshot failed, sessionId={}, queryId={}", sessionId, queryId, e);
            throw new RuntimeException(
                    DoraI18nUtils.getText(session.getUserLocale(), "Fine-Plugin-ChatBI_Dora_Report_Share_Snapshot_Create_Failed"), e);
        }

        ShareSnapshotDTO dto = new ShareSnapshotDTO();
        dto.setShareId(shareId);
        return dto;
    }

    /**
     * Returns only the stored report text. A null parse result gives an empty string, while a
     * parse exception becomes a RuntimeException with a localized message.
     */
    @Override
    public ReportShareSnapshotDetailDTO getReportShareSnapshotDetail(String shareId) {
        if (StringUtils.isBlank(shareId)) {
            throw new IllegalArgumentException("shareId cannot be empty");
        }
        DoraShareSnapshotEntity entity = snapshotRepo.findById(shareId);
        if (entity == null) {
            throw new IllegalArgumentException("Report share snapshot not found: " + shareId);
        }

        ReportShareSnapshotDataDTO reportDataDTO;
        try {
            reportDataDTO = ConversationMapper.read(
                    UnicodeUtil.decodeFourByteChars(entity.getSnapshotData()),
                    ReportShareSnapshotDataDTO.class);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Deserialize report share snapshot failed, shareId={}", shareId, e);
            throw new RuntimeException(
                    DoraI18nUtils.getText("Fine-Plugin-ChatBI_Dora_Report_Share_Snapshot_Get_Failed"), e);
        }

        ReportShareSnapshotDetailDTO detailDTO = new ReportShareSnapshotDetailDTO();
        detailDTO.setShareId(shareId);
        // Other stored fields such as sessionId, queryId and reportId are not copied into the
        // response.
        detailDTO.setReportSnapshot(reportDataDTO == null ? StringUtils.EMPTY : reportDataDTO.getReportSnapshot());
        return detailDTO;
    }

    /**
     * 从 session 中提取用户消息队列（按顺序）
     */
    private Queue<String> extractUserQueries(AgentSession session) {
        Queue<String> queries = new LinkedList<>();
        for (AgentMessage msg : session.getMessages()) {
            if ("user".equals(msg.getRole())) {
                queries.add(msg.getContent() != null ? msg.getContent() : "");
            }
        }
        return queries;
    }

    /**
     * 过滤 thinking 类型消息
     */
    private List<AgentChatMessageData> filterThinkingMessages(List<AgentChatMessageData> results) {
        if (results == null) {
            return new ArrayList<>();
        }
        return results.stream()
                .filter(data -> !"thinking".equals(data.getType()))
                .collect(Collectors.toList());
    }

    /**
     * 判断问题状态：最后一条 data.status 不是终态则为 PENDING，否则 SUCCESS
     */
    private String resolveQueryType(List<AgentChatMessageData> results) {
        if (results == null || results.isEmpty()) {
            return "PENDING";
        }
        // 获取最后一条消息的 status
        AgentChatMessageData last = results.get(results.size() - 1);
        if ("START".equals(last.getStatus()) || "PROCESSING".equals(last.getStatus())) {
            // 最后一条消息的 status 是 START 或 PROCESSING，则认为问题未完成，返回 PENDING
            return "PENDING";
        }
        // 其它状态说明问题已结束，返回 SUCCESS
        return "SUCCESS";
    }

    /**
     * Returns the first reference of type REPORT for the query id in list order, or null if there
     * is none.
     */
    private QueryResourceReference findReportReference(AgentSession session, String queryId) {
        List<QueryResourceReference> queryResourceReferences = session.getQueryResourceReferences(queryId);
        for (QueryResourceReference queryResourceReference : queryResourceReferences) {
            if (QueryResourceReferenceType.REPORT == queryResourceReference.getType()) {
                return queryResourceReference;
            }
        }
        return null;
    }

    /**
     * Prefers the block labelled with the reference id inside the full report, and falls back to
     * the whole report when no such block is found. Any exception, such as a payload that cannot
     * be parsed, is logged and gives null.
     */
    private String extractReportSnapshot(QueryResourceReference reportReference, String queryId) {
        try {
            ReportSkillResultData resultData = CopilotUtils.parse(reportReference.getPayload(), ReportSkillResultData.class);
            String fullReport = resultData.getFullReport();
            String reportContent = extractReportContentByReportId(fullReport, reportReference.getId());
            return StringUtils.isBlank(reportContent) ? fullReport : reportContent;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Parse report payload failed, queryId={}, reportId={}", queryId, reportReference.getId(), e);
            return null;
        }
    }

    /**
     * Example with id r1: in "x<<<FDA_BLOCK_START:report?id=r1>>>BODY<<<FDA_BLOCK_END:r1>>>y" the
     * start token is found, the first ">>>" after it ends the label, and the text up to the end
     * label is "BODY". A missing start token, label end or end label gives null.
     */
    private String extractReportContentByReportId(String fullReport, String reportId) {
        if (StringUtils.isBlank(fullReport) || StringUtils.isBlank(reportId)) {
            return null;
        }
        String startToken = REPORT_START_LABEL_PREFIX + reportId;
        int startIndex = fullReport.indexOf(startToken);
        if (startIndex < 0) {
            return null;
        }
        int startLabelEnd = fullReport.indexOf(REPORT_LABEL_SUFFIX, startIndex);
        if (startLabelEnd < 0) {
            return null;
        }
        String endToken = REPORT_END_LABEL_PREFIX + reportId + REPORT_LABEL_SUFFIX;
        // The end label is searched only after the start label, so an end label that appears
        // earlier in the text is ignored.
        int endIndex = fullReport.indexOf(endToken, startLabelEnd + REPORT_LABEL_SUFFIX.length());
        if (endIndex < 0) {
            return null;
        }
        return fullReport.substring(startLabelEnd + REPORT_LABEL_SUFFIX.length(), endIndex);
    }

    /**
     * 获取最新 checkpoint
     */
    private AgentCoreBridgeThreadCheckPoint getLatestCheckpoint(String sessionId) {
        AgentCoreBridgeThreadHistory threadHistory = bridgeConnector.getThreadHistory(sessionId);
        if (threadHistory == null || threadHistory.getCheckpoint() == null) {
            throw new IllegalArgumentException("Checkpoint not found, sessionId=" + sessionId);
        }
        AgentCoreBridgeThreadCheckPoint latestCheckpoint = threadHistory.getCheckpoint();
        // A checkpoint without values is rejected as well, so callers can read getValues() without
        // a null check.
        if (latestCheckpoint == null || latestCheckpoint.getValues() == null) {
            throw new IllegalArgumentException("Checkpoint values not found, sessionId=" + sessionId);
        }
        return latestCheckpoint;
    }

    /**
     * 校验 shareItems 的 queryId 是否都存在于 checkpoint 与 run events 中的 human message id 集合中。
     */
    private void validateShareItems(List<ShareSnapshotItem> items, AgentCoreBridgeThreadCheckPoint checkpoint,
                                    AgentCoreBridgeRunMessagesResult runMessages) {
        // Ids from the checkpoint and from run events are combined. If neither holds a human
        // message, every share is rejected, and one blank or unknown queryId rejects the whole
        // request.
        Set<String> humanMessageIds = extractHumanMessageIds(checkpoint);
        humanMessageIds.addAll(extractRunEventsHumanMessageIds(runMessages));
        if (humanMessageIds.isEmpty()) {
            throw new IllegalArgumentException("Human messages not found in checkpoint");
        }
        for (ShareSnapshotItem item : items) {
            if (item == null || StringUtils.isBlank(item.getQueryId())) {
                throw new IllegalArgumentException("Share item queryId cannot be empty");
            }
            if (!humanMessageIds.contains(item.getQueryId())) {
                throw new IllegalArgumentException("Share item queryId is not a canonical human message id, queryId=" + item.getQueryId());
            }
        }
    }

    /**
     * Converts run-event rows to display messages and keeps the ids of messages whose type is
     * exactly "human". A null or empty result gives an empty set.
     */
    private Set<String> extractRunEventsHumanMessageIds(AgentCoreBridgeRunMessagesResult runMessages) {
        Set<String> ids = new HashSet<>();
        if (runMessages == null || CollectionUtils.isEmpty(runMessages.getData())) {
            return ids;
        }
        List<AgentCoreBridgeDisplayMessage> eventMessages =
                AgentCoreBridgeDisplayMessageUtils.toDisplayMessages(runMessages.getData());
        for (AgentCoreBridgeDisplayMessage message : eventMessages) {
            if (message != null && MESSAGE_TYPE_HUMAN.equals(message.getType()) && !StringUtils.isBlank(message.getId())) {
                ids.add(message.getId());
            }
        }
        return ids;
    }

    /**
     * 从 checkpoint 收集所有 {@code type = "human"} 消息的 id。
     *
     * @param checkpoint Dora checkpoint（可能为 null）
     * @return human 消息 id 集合；checkpoint / messages 为空时返回空集合
     */
    private Set<String> extractHumanMessageIds(AgentCoreBridgeThreadCheckPoint checkpoint) {
        Set<String> humanMessageIds = new HashSet<>();
        if (checkpoint == null || checkpoint.getValues() == null
                || CollectionUtils.isEmpty(checkpoint.getValues().getMessages())) {
            return humanMessageIds;
        }
        for (AgentCoreBridgeThreadCheckPoint.Message message : checkpoint.getValues().getMessages()) {
            if (message == null) {
                continue;
            }
            if (!MESSAGE_TYPE_HUMAN.equals(message.getType())) {
                continue;
            }
            if (StringUtils.isBlank(message.getId())) {
                continue;
            }
            humanMessageIds.add(message.getId());
        }
        return humanMessageIds;
    }

    /**
     * 构建全部问题分享信息
     */
    private List<ShareSnapshotItem> buildAllShareItems(String sessionId, AgentCoreBridgeThreadCheckPoint checkpoint,
                                                       boolean includeThinking) {
        // A turn is closed each time a human message starts the next one, and once more after the
        // loop. A closed turn becomes an item only if it has an id and saw an "ai" message. For
        // example, human h1, ai, human h2 with no reply gives one item, for h1.
        List<ShareSnapshotItem> items = new ArrayList<>();
        List<AgentCoreBridgeDisplayMessage> messages = buildMergedDisplayMessages(sessionId, checkpoint);
        String currentQueryId = null;
        boolean currentTurnHasAiResponse = false;
        for (AgentCoreBridgeDisplayMessage message : messages) {
            if (message == null) {
                continue;
            }
            if (StringUtils.equals(MESSAGE_TYPE_HUMAN, message.getType())) {
                appendAllShareItem(items, currentQueryId, currentTurnHasAiResponse, includeThinking);
                // A human message with a blank id opens a turn that can never produce an item.
                // Messages before the first human message are ignored because no query id is open
                // yet.
                currentQueryId = StringUtils.isBlank(message.getId()) ? null : message.getId();
                currentTurnHasAiResponse = false;
                continue;
            }
            // Tool and other message types do not count as a reply; only the "ai" type does.
            if (StringUtils.isNotBlank(currentQueryId) && StringUtils.equals(MESSAGE_TYPE_AI, message.getType())) {
                currentTurnHasAiResponse = true;
            }
        }
        appendAllShareItem(items, currentQueryId, currentTurnHasAiResponse, includeThinking);
        return items;
    }

    private void appendAllShareItem(List<ShareSnapshotItem> items, String queryId, boolean hasAiResponse,
                                    boolean includeThinking) {
        if (StringUtils.isBlank(queryId) || !hasAiResponse) {
            return;
        }
        ShareSnapshotItem item = new ShareSnapshotItem();
        item.setQueryId(queryId);
        item.setIncludeThinking(includeThinking);
        items.add(item);
    }

    /**
     * 构建分享态 checkpoint。
     * <p>
     *     仅保留白名单命中的 artifacts 与已分享消息关联的进度步骤，清空 threadData/messages，
     *     保证分享回放不携带原始消息明细。
     * </p>
     */
    private AgentCoreBridgeThreadCheckPoint buildShareStateCheckpoint(AgentCoreBridgeThreadCheckPoint checkpoint,
                                                                      Set<String> allowedArtifacts,
                                                                      List<AgentCoreBridgeDisplayMessage> sharedMessages) {
        // Identity fields and metadata are assigned from the source checkpoint as the same
        // objects, while pending writes are copied into a new list.
        AgentCoreBridgeThreadCheckPoint shareCheckpoint = new AgentCoreBridgeThreadCheckPoint();
        shareCheckpoint.setCheckpointId(checkpoint.getCheckpointId());
        shareCheckpoint.setParentCheckpointId(checkpoint.getParentCheckpointId());
        shareCheckpoint.setTs(checkpoint.getTs());
        shareCheckpoint.setMetadata(checkpoint.getMetadata());
        shareCheckpoint.setPendingWrites(checkpoint.getPendingWrites() == null
                ? new ArrayList<>() : new ArrayList<>(checkpoint.getPendingWrites()));

        AgentCoreBridgeThreadCheckPoint.Values values = new AgentCoreBridgeThreadCheckPoint.Values();
        List<String> sharedArtifacts = new java.util.ArrayList<>();
        if (checkpoint.getValues() != null && checkpoint.getValues().getArtifacts() != null) {
            for (String artifact : checkpoint.getValues().getArtifacts()) {
                if (allowedArtifacts.contains(normalizeArtifactPathForMatch(artifact))) {
                    sharedArtifacts.add(artifact);
                }
            }
        }
        values.setArtifacts(sharedArtifacts);
        // When the source has no steps, the steps value is left unset rather than set to an empty
        // list.
        if (checkpoint.getValues() != null && checkpoint.getValues().getSteps() != null) {
            values.setSteps(filterSharedSteps(checkpoint.getValues().getSteps(), sharedMessages));
        }
        // Thread data and messages are emptied; the visible messages travel separately in the
        // detail DTO.
        values.setThreadData(new AgentCoreBridgeThreadCheckPoint.ThreadData());
        values.setMessages(new java.util.ArrayList<>());
        shareCheckpoint.setValues(values);
        return shareCheckpoint;
    }

    /**
     * 裁剪进度步骤（steps）。
     * <p>
     *     从已分享消息中提取 tool_call_id 与 run_id 两类标识，只保留标识命中的 step；
     *     两类标识均为空时不保留任何 step。
     * </p>
     *
     * @param steps          原始进度步骤
     * @param sharedMessages 已选分享消息
     */
    private List<Object> filterSharedSteps(List<Object> steps,
                                           List<AgentCoreBridgeDisplayMessage> sharedMessages) {
        // Example: shared messages carrying tool call id c1 and run id r1 keep a step
        // {"tool_call_id":"c1"} and a step {"run_id":"r1"}. They drop {"tool_call_id":"c2"} and
        // any step that is not a map.
        Set<String> toolCallIds = extractSharedToolCallIds(sharedMessages);
        Set<String> runIds = extractSharedRunIds(sharedMessages);
        if (toolCallIds.isEmpty() && runIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<Object> result = new ArrayList<>();
        for (Object step : steps) {
            if (matchesSharedStep(step, toolCallIds, runIds)) {
                result.add(step);
            }
        }
        return result;
    }

    /**
     * 判定单个 step 是否在白名单范围内。
     * <p>
     *     tool_call_id（或 tool 类 activity 的 id）与 run_id 任一命中即放行；无可识别标识的 step 不放行。
     * </p>
     */
    private boolean matchesSharedStep(Object step, Set<String> toolCallIds, Set<String> runIds) {
        if (!(step instanceof Map)) {
            return false;
        }
        Map<?, ?> stepMap = (Map<?, ?>) step;
        String toolCallId = getStringMapValue(stepMap, "tool_call_id");
        if (StringUtils.isBlank(toolCallId)) {
            toolCallId = getToolActivityId(stepMap);
        }
        // "runId" takes precedence over "run_id" when both are present and non-blank.
        String runId = getStringMapValue(stepMap, "runId");
        if (StringUtils.isBlank(runId)) {
            runId = getStringMapValue(stepMap, "run_id");
        }
        return (StringUtils.isNotBlank(toolCallId) && toolCallIds.contains(toolCallId))
                || (StringUtils.isNotBlank(runId) && runIds.contains(runId));
    }

    /**
     * Only an activity map whose kind is exactly "tool" supplies an id. Other kinds, or a non-map
     * activity, give null.
     */
    private String getToolActivityId(Map<?, ?> stepMap) {
        Object activity = stepMap.get("activity");
        if (!(activity instanceof Map)) {
            return null;
        }
        Map<?, ?> activityMap = (Map<?, ?>) activity;
        if (!StringUtils.equals(getStringMapValue(activityMap, "kind"), "tool")) {
            return null;
        }
        return getStringMapValue(activityMap, "id");
    }

    /**
     * 收集白名单消息中可用于过滤 step 的 tool_call_id 集合。
     *
     * @param sharedMessages 白名单消息
     * @return tool_call_id 去重集合；空值自动过滤
     */
    private Set<String> extractSharedToolCallIds(List<AgentCoreBridgeDisplayMessage> sharedMessages) {
        Set<String> toolCallIds = new LinkedHashSet<>();
        if (CollectionUtils.isEmpty(sharedMessages)) {
            return toolCallIds;
        }
        for (AgentCoreBridgeDisplayMessage message : sharedMessages) {
            if (message == null) {
                continue;
            }
            // ToolMessage 自身关联的 tool_call_id
            addIfNotBlank(toolCallIds, message.getToolCallId());
            // Ids from both valid and invalid tool calls count, so a step tied to a failed tool
            // call still matches.
            if (!CollectionUtils.isEmpty(message.getToolCalls())) {
                for (AgentCoreBridgeDisplayMessage.ToolCall toolCall : message.getToolCalls()) {
                    if (toolCall == null) {
                        continue;
                    }
                    addIfNotBlank(toolCallIds, toolCall.getId());
                }
            }
            if (!CollectionUtils.isEmpty(message.getInvalidToolCalls())) {
                for (AgentCoreBridgeDisplayMessage.ToolCall toolCall : message.getInvalidToolCalls()) {
                    if (toolCall == null) {
                        continue;
                    }
                    addIfNotBlank(toolCallIds, toolCall.getId());
                }
            }
        }
        return toolCallIds;
    }

    /**
     * 收集白名单消息中可用于过滤 step 的 run_id 集合。
     * <p>
     *     取自消息 {@code additional_kwargs} 与 {@code response_metadata} 中的 runId / run_id。
     * </p>
     *
     * @param sharedMessages 白名单消息（同 {@link #extractSharedToolCallIds(List)}）
     * @return run_id 去重集合
     */
    private Set<String> extractSharedRunIds(List<AgentCoreBridgeDisplayMessage> sharedMessages) {
        Set<String> runIds = new LinkedHashSet<>();
        if (CollectionUtils.isEmpty(sharedMessages)) {
            return runIds;
        }
        for (AgentCoreBridgeDisplayMessage message : sharedMessages) {
            if (message == null) {
                continue;
            }
            // Both key spellings are read from both maps. Non-string values are ignored by
            // getStringMapValue, so a numeric run id never enters the set.
            addIfNotBlank(runIds, getStringMapValue(message.getAdditionalKwargs(), "runId"));
            addIfNotBlank(runIds, getStringMapValue(message.getAdditionalKwargs(), "run_id"));
            addIfNotBlank(runIds, getStringMapValue(message.getResponseMetadata(), "runId"));
            addIfNotBlank(runIds, getStringMapValue(message.getResponseMetadata(), "run_id"));
        }
        return runIds;
    }

    private void addIfNotBlank(Set<String> values, String value) {
        if (StringUtils.isNotBlank(value)) {
            values.add(value);
        }
    }

    /**
     * Returns the trimmed string value, or null for a null map, a missing key or a non-string
     * value. A whitespace-only value becomes empty and is later dropped by the blank checks.
     */
    private String getStringMapValue(Map<?, ?> map, String key) {
        if (map == null) {
            return null;
        }
        Object value = map.get(key);
        return value instanceof String ? StringUtils.trim((String) value) : null;
    }

    /**
     * Returns the cached set for the shareId if there is one. Otherwise it computes the set and
     * caches it. The get and put are separate steps, so two concurrent misses may both compute,
     * and the last put wins. A failed computation or an empty set is returned without caching it,
     * so unknown ids add no entry and the next call computes again.
     */
    @Override
    public Set<String> getShareArtifactWhitelist(String shareId) {
        if (StringUtils.isBlank(shareId)) {
            return new HashSet<>();
        }
        // 本地缓存命中
        Set<String> cached = artifactWhitelistCache.get(shareId);
        if (cached != null) {
            return cached;
        }
        // 重新计算并缓存
        Set<String> whitelist = computeShareArtifactWhitelist(shareId);
        if (whitelist == null || whitelist.isEmpty()) {
            return new HashSet<>();
        }
        // The cached set is the same object handed to this caller and to later callers, so any
        // change one of them makes shows in the cache.
        artifactWhitelistCache.put(shareId, whitelist);
        return whitelist;
    }

    /**
     * 从分享快照关联的 checkpoint 中计算 artifacts 白名单
     */
    private Set<String> computeShareArtifactWhitelist(String shareId) {
        // Items are parsed here directly rather than through readShareItems. A parse failure
        // therefore reaches the catch and returns null, which the caller turns into an empty
        // result without caching it.
        try {
            DoraShareSnapshotEntity entity = snapshotRepo.findById(shareId);
            if (entity == null || StringUtils.isBlank(entity.getSessionId())) {
                return new HashSet<>();
            }
            List<ShareSnapshotItem> shareItems = ConversationMapper.readList(
                    UnicodeUtil.decodeFourByteChars(entity.getSnapshotData()),
                    new TypeReference<List<ShareSnapshotItem>>() {});
            if (CollectionUtils.isEmpty(shareItems)) {
                return new HashSet<>();
            }
            AgentCoreBridgeThreadHistory threadHistory = bridgeConnector.getThreadHistory(entity.getSessionId());
            if (threadHistory == null || threadHistory.getCheckpoint() == null) {
                return new HashSet<>();
            }
            // 与分享详情回放采用相同的消息裁剪，避免 artifact 误拦截
            List<AgentCoreBridgeDisplayMessage> sharedMessages =
                    buildShareDisplayMessages(entity.getSessionId(), threadHistory.getCheckpoint(), shareItems);
            return extractArtifactPaths(sharedMessages);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Compute share artifact whitelist failed, shareId={}", shareId, e);
            return null;
        }
    }

    private void requirePublicShareEnabled(ShareVisibility visibility) {
        if (visibility.isPublic() && !shareConfigService.isPublicShareEnabled()) {
            throw new SharePublicDisabledException();
        }
    }

    /**
     * Caches the result even when it is empty, unlike getShareArtifactWhitelist. A later whitelist
     * lookup for this share then returns that cached empty set without recomputing. An exception
     * is logged and gives an empty set without touching the cache.
     */
    private Set<String> safeExtractArtifactWhitelist(String shareId, List<AgentCoreBridgeDisplayMessage> sharedMessages) {
        try {
            Set<String> whitelist = extractArtifactPaths(sharedMessages);
            artifactWhitelistCache.put(shareId, whitelist);
            return whitelist;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Extract share artifact whitelist failed, shareId={}", shareId, e);
            return new HashSet<>();
        }
    }

    /**
     * 从消息的 present_files 工具调用参数（filepaths）与 content 中的 markdown 文件链接提取
     * {@code /mnt/user-data/outputs/} 下的 artifact 路径白名单。
     */
    private Set<String> extractArtifactPaths(List<AgentCoreBridgeDisplayMessage> messages) {
        // Paths keep message order through the LinkedHashSet. Tool calls and content are read from
        // every message, whatever its type.
        Set<String> paths = new LinkedHashSet<>();
        if (CollectionUtils.isEmpty(messages)) {
            return paths;
        }
        for (AgentCoreBridgeDisplayMessage message : messages) {
            if (message == null) {
                continue;
            }
            collectPresentFilesArtifacts(message.getToolCalls(), paths);
            collectPresentFilesArtifacts(message.getInvalidToolCalls(), paths);
            collectMarkdownArtifacts(stringifyContent(message.getContent()), paths);
        }
        return paths;
    }

    /**
     * Tool calls with another name or non-map args, and non-string list entries, are skipped
     * without error.
     */
    private void collectPresentFilesArtifacts(List<AgentCoreBridgeDisplayMessage.ToolCall> toolCalls, Set<String> paths) {
        if (CollectionUtils.isEmpty(toolCalls)) {
            return;
        }
        for (AgentCoreBridgeDisplayMessage.ToolCall toolCall : toolCalls) {
            if (toolCall == null || !PRESENT_FILES_TOOL_NAME.equals(toolCall.getName())) {
                continue;
            }
            Object args = toolCall.getArgs();
            if (!(args instanceof Map)) {
                continue;
            }
            Object filepaths = ((Map<?, ?>) args).get(PRESENT_FILES_ARG_KEY);
            if (!(filepaths instanceof List)) {
                continue;
            }
            for (Object filepath : (List<?>) filepaths) {
                if (filepath instanceof String) {
                    addArtifactPath((String) filepath, paths);
                }
            }
        }
    }

    private void collectMarkdownArtifacts(String contentText, Set<String> paths) {
        if (StringUtils.isBlank(contentText)) {
            return;
        }
        java.util.regex.Matcher matcher = MARKDOWN_ARTIFACT_LINK_PATTERN.matcher(contentText);
        while (matcher.find()) {
            addArtifactPath(matcher.group(1), paths);
        }
    }

    private void addArtifactPath(String rawPath, Set<String> paths) {
        String normalized = normalizeArtifactPathForMatch(rawPath);
        if (StringUtils.isNotBlank(normalized) && normalized.startsWith(OUTPUTS_PATH_PREFIX)) {
            paths.add(normalized);
        }
    }

    private String stringifyContent(Object content) {
        if (content == null) {
            return StringUtils.EMPTY;
        }
        if (content instanceof String) {
            return (String) content;
        }
        // 非字符串 content 按 JSON 字符串参与正则匹配
        return JSON.toJSONString(content);
    }

    private String normalizeArtifactPathForMatch(String path) {
        if (path == null) {
            return null;
        }
        String normalized = path.trim();
        if (normalized.startsWith("file://")) {
            normalized = normalized.substring("file://".length());
        }
        return normalized;
    }

    /**
     * getShareSessionResources and computeShareArtifactWhitelist both use this, so they see the
     * same turns, with thinking filtered, as the replay's visible messages.
     */
    private List<AgentCoreBridgeDisplayMessage> buildShareDisplayMessages(String sessionId,
                                                                          AgentCoreBridgeThreadCheckPoint checkpoint,
                                                                          List<ShareSnapshotItem> shareItems) {
        // 按已选问题裁剪消息，reasoning 过滤由 turn 的 includeThinking 控制
        return extractSharedDisplayMessages(buildMergedDisplayMessages(sessionId, checkpoint), shareItems, true);
    }

    /**
     * Copies the checkpoint messages, then merges them with run-event messages when any are
     * loaded. A failed or empty run-event fetch returns the checkpoint copy unchanged. Each call
     * fetches run events from the bridge again.
     */
    private List<AgentCoreBridgeDisplayMessage> buildMergedDisplayMessages(String sessionId, AgentCoreBridgeThreadCheckPoint checkpoint) {
        List<AgentCoreBridgeDisplayMessage> checkpointMessages = AgentCoreBridgeDisplayMessageUtils.copyCheckpointMessages(checkpoint);
        AgentCoreBridgeRunMessagesResult runMessages = fetchRunEventMessages(sessionId);
        List<AgentCoreBridgeRunMessageEvent> runEventRows = runMessages == null || runMessages.getData() == null
                ? new ArrayList<>() : runMessages.getData();
        List<AgentCoreBridgeDisplayMessage> eventMessages =
                AgentCoreBridgeDisplayMessageUtils.toDisplayMessages(runEventRows);
        return CollectionUtils.isEmpty(eventMessages)
                ? checkpointMessages
                : AgentCoreBridgeDisplayMessageUtils.mergeCheckpointAndRunEventMessages(
                sessionId, checkpointMessages, eventMessages);
    }

    /**
     * Failures are logged at warn level and reported as null, which every caller treats as having
     * no run events.
     */
    private AgentCoreBridgeRunMessagesResult fetchRunEventMessages(String sessionId) {
        try {
            return bridgeConnector.listThreadMessages(sessionId, HISTORY_RUN_EVENTS_LIMIT);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn(
                    "Load bridge run_events messages failed for share snapshot, sessionId={}",
                    sessionId, e);
            return null;
        }
    }

    /**
     * Splits messages into turns, each starting at a human message and running up to the next one.
     * Messages before the first human message form a turn under a null id, which no validated item
     * has. A turn is kept only when its human id is a shared query id. Every message is copied, so
     * later stripping never touches the source list. Duplicate query ids keep the last item's
     * settings.
     */
    private List<AgentCoreBridgeDisplayMessage> extractSharedDisplayMessages(
            List<AgentCoreBridgeDisplayMessage> messages,
            List<ShareSnapshotItem> shareItems,
            boolean applyThinkingFilter) {
        Map<String, ShareSnapshotItem> shareItemMap = new LinkedHashMap<>();
        for (ShareSnapshotItem item : shareItems) {
            shareItemMap.put(item.getQueryId(), item);
        }
        List<AgentCoreBridgeDisplayMessage> currentTurnMessages = new ArrayList<>();
        String currentTurnQueryId = null;
        List<AgentCoreBridgeDisplayMessage> sharedMessages = new ArrayList<>();
        for (AgentCoreBridgeDisplayMessage message : messages) {
            if (message == null) {
                continue;
            }
            if (MESSAGE_TYPE_HUMAN.equals(message.getType())) {
                appendSharedDisplayTurnMessages(sharedMessages, currentTurnMessages,
                        shareItemMap.get(currentTurnQueryId), applyThinkingFilter);
                currentTurnMessages = new ArrayList<>();
                currentTurnQueryId = message.getId();
            }
            // The human message itself is added to its own turn, so a kept turn always begins with
            // its question.
            currentTurnMessages.add(copyDisplayMessage(message));
        }
        appendSharedDisplayTurnMessages(sharedMessages, currentTurnMessages, shareItemMap.get(currentTurnQueryId),
                applyThinkingFilter);
        return sharedMessages;
    }

    /**
     * The thinking filter runs only when applyThinkingFilter is set and the item excludes
     * thinking. Tool messages come back null from stripping and are skipped.
     */
    private void appendSharedDisplayTurnMessages(List<AgentCoreBridgeDisplayMessage> sharedMessages,
                                                 List<AgentCoreBridgeDisplayMessage> turnMessages,
                                                 ShareSnapshotItem shareItem,
                                                 boolean applyThinkingFilter) {
        if (turnMessages == null || turnMessages.isEmpty() || shareItem == null) {
            return;
        }
        for (AgentCoreBridgeDisplayMessage message : turnMessages) {
            AgentCoreBridgeDisplayMessage nextMessage = applyThinkingFilter && !shareItem.isIncludeThinking()
                    ? stripThinkingDisplayMessage(message) : message;
            if (nextMessage != null) {
                sharedMessages.add(nextMessage);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Object stripThinkingContent(Object content) {
        if (content instanceof String) {
            return ((String) content).replaceAll("<think>\\s*[\\s\\S]*?\\s*</think>", "").trim();
        }
        if (!(content instanceof List)) {
            return content;
        }
        List<Object> strippedContent = new ArrayList<>();
        for (Object item : (List<?>) content) {
            if (item instanceof Map) {
                Object type = ((Map<String, Object>) item).get("type");
                if ("thinking".equals(type)) {
                    continue;
                }
            }
            strippedContent.add(item);
        }
        return strippedContent;
    }

    /**
     * Human and other non-ai messages pass through unchanged. An ai message is copied with
     * thinking content removed, reasoning_content dropped from its kwargs and both tool call lists
     * emptied. This also removes present_files paths from the artifact whitelist for such turns,
     * although markdown links in the content remain.
     */
    private AgentCoreBridgeDisplayMessage stripThinkingDisplayMessage(AgentCoreBridgeDisplayMessage message) {
        if (message == null) {
            return null;
        }
        if ("tool".equals(message.getType())) {
            // 不包含思考过程时，从回放载荷中移除工具轨迹
            return null;
        }
        if (!MESSAGE_TYPE_AI.equals(message.getType())) {
            return message;
        }
        AgentCoreBridgeDisplayMessage strippedMessage = copyDisplayMessage(message);
        strippedMessage.setContent(stripThinkingContent(message.getContent()));
        if (message.getAdditionalKwargs() != null) {
            Map<String, Object> kwargs = new LinkedHashMap<>(message.getAdditionalKwargs());
            kwargs.remove("reasoning_content");
            strippedMessage.setAdditionalKwargs(kwargs);
        }
        strippedMessage.setToolCalls(new ArrayList<>());
        strippedMessage.setInvalidToolCalls(new ArrayList<>());
        return strippedMessage;
    }

    /**
     * The message, its kwargs and metadata maps, and its tool call lists are new containers.
     * Content and tool call args are the same objects as in the source.
     */
    private AgentCoreBridgeDisplayMessage copyDisplayMessage(AgentCoreBridgeDisplayMessage message) {
        AgentCoreBridgeDisplayMessage copiedMessage = new AgentCoreBridgeDisplayMessage();
        copiedMessage.setType(message.getType());
        copiedMessage.setContent(message.getContent());
        copiedMessage.setId(message.getId());
        copiedMessage.setName(message.getName());
        copiedMessage.setStatus(message.getStatus());
        copiedMessage.setToolCallId(message.getToolCallId());
        copiedMessage.setToolCalls(copyDisplayToolCalls(message.getToolCalls()));
        copiedMessage.setInvalidToolCalls(copyDisplayToolCalls(message.getInvalidToolCalls()));
        copiedMessage.setAdditionalKwargs(message.getAdditionalKwargs() == null
                ? null : new LinkedHashMap<>(message.getAdditionalKwargs()));
        copiedMessage.setResponseMetadata(message.getResponseMetadata() == null
                ? null : new LinkedHashMap<>(message.getResponseMetadata()));
        return copiedMessage;
    }

    /**
     * Returns null for null input. Otherwise it returns a new list of new ToolCall objects
     * carrying the same field values.
     */
    private List<AgentCoreBridgeDisplayMessage.ToolCall> copyDisplayToolCalls(
            List<AgentCoreBridgeDisplayMessage.ToolCall> toolCalls) {
        if (toolCalls == null) {
            return null;
        }
        List<AgentCoreBridgeDisplayMessage.ToolCall> copiedToolCalls = new ArrayList<>();
        for (AgentCoreBridgeDisplayMessage.ToolCall toolCall : toolCalls) {
            AgentCoreBridgeDisplayMessage.ToolCall copiedToolCall =
                    new AgentCoreBridgeDisplayMessage.ToolCall();
            copiedToolCall.setName(toolCall.getName());
            copiedToolCall.setArgs(toolCall.getArgs());
            copiedToolCall.setId(toolCall.getId());
            copiedToolCall.setType(toolCall.getType());
            copiedToolCall.setError(toolCall.getError());
            copiedToolCalls.add(copiedToolCall);
        }
        return copiedToolCalls;
    }
}
