/*
 * Stores and serves two kinds of shared snapshots of an agent conversation: a list of chosen
 * turns, and one report block cut out of a query's report. Creation first checks the session
 * through DoraSessionService. It then writes a JSON payload under a random id through
 * DoraShareSnapshotRepo. For turn shares, each item must name a human message id found in the
 * bridge checkpoint or in the run_events rows. Reading a turn share rebuilds the messages from the
 * live thread history, keeps only the turns named by the stored items, and removes thinking output
 * where an item asks for that. The output paths those messages mention become a per-share artifact
 * whitelist, which is cached and also used to filter the returned checkpoint's artifacts.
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
import com.solberix.plugin.dora.agent.core.message.AgentChatMessageData;
import com.solberix.plugin.dora.agent.core.session.AgentMessage;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.QueryResourceReference;
import com.solberix.plugin.dora.agent.core.session.QueryResourceReferenceType;
import com.solberix.plugin.dora.agent.entity.share.DoraShareSnapshotEntity;
import com.solberix.plugin.dora.agent.repository.DoraShareSnapshotRepo;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeDisplayMessageUtils;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeDisplayMessage;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunMessageEvent;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunMessagesResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadCheckPoint;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadHistory;
import com.solberix.plugin.dora.agent.service.dto.AgentDisplayInfoDTO;
import com.solberix.plugin.dora.agent.service.dto.ReportShareSnapshotDataDTO;
import com.solberix.plugin.dora.agent.service.dto.ReportShareSnapshotDetailDTO;
import com.solberix.plugin.dora.agent.service.dto.ShareSnapshotDTO;
import com.solberix.plugin.dora.agent.service.dto.ShareSnapshotDetailDTO;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.solberix.plugin.dora.agent.service.skill.report.ReportSkillResultData;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@AutoBind
public class FineDoraShareSnapshotService implements DoraShareSnapshotService {

    /**
     * Start marker of a report block in a full report. The report id follows it directly, and the
     * marker closes at the next REPORT_LABEL_SUFFIX, so any text between the id and that suffix is
     * skipped.
     */
    private static final String REPORT_START_LABEL_PREFIX = "<<<FDA_BLOCK_START:report?id=";
    /**
     * End marker of a block: this prefix, the report id, then REPORT_LABEL_SUFFIX, with nothing in
     * between.
     */
    private static final String REPORT_END_LABEL_PREFIX = "<<<FDA_BLOCK_END:";
    private static final String REPORT_LABEL_SUFFIX = ">>>";
    /**
     * Passed as the row limit when listing the thread's run_events messages, both for validation
     * and for rebuilding a share.
     */
    private static final int HISTORY_RUN_EVENTS_LIMIT = 10000;
    private static final Pattern MARKDOWN_ARTIFACT_LINK_PATTERN = Pattern.compile("!?\\[[^\\]]*\\]\\((file://[^)\\s]+|/mnt/user-data/outputs/[^)\\s]+)\\)");
    /**
     * Only tool calls with this name are read for file paths, from the List held under
     * PRESENT_FILES_ARG_KEY in their args map.
     */
    private static final String PRESENT_FILES_TOOL_NAME = "present_files";
    private static final String PRESENT_FILES_ARG_KEY = "filepaths";
    private static final String OUTPUTS_PATH_PREFIX = "/mnt/user-data/outputs/";
    /**
     * Maps shareId to the normalized artifact paths its shared messages mention. The detail view
     * and getShareArtifactWhitelist write to it, and it is shared across threads, hence the
     * concurrent map.
     */
    private final Map<String, Set<String>> artifactWhitelistCache = new ConcurrentHashMap<>();

    /**
     * These beans are looked up once, when the service is built, so the context must already hold
     * them at that point.
     */
    private final DoraSessionService sessionService = ConversationContext.getBean(DoraSessionService.class);
    private final DoraShareSnapshotRepo snapshotRepo = ConversationContext.getBean(DoraShareSnapshotRepo.class);
    private final AgentService agentService = ConversationContext.getBean(AgentService.class);
    private final AgentCoreBridgeConnector bridgeConnector = ConversationContext.getBean(AgentCoreBridgeConnector.class);

    @Override
    public ShareSnapshotDTO createShareSnapshot(String agentId, String sessionId,
                                                List<ShareSnapshotItem> items,
                                                UserAuthority userAuthority) {
        // A null or empty list is rejected before any session or bridge lookup happens.
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException("Share items cannot be empty");
        }

        // The session is looked up with the caller's authority; a null result stops creation with
        // an IllegalArgumentException.
        AgentSession session = sessionService.getSession(sessionId, userAuthority);
        if (session == null) {
            throw new IllegalArgumentException("Session not found: " + sessionId);
        }

        // Throws when the bridge has no checkpoint or no checkpoint values for the session, so a
        // share can't be made before the thread has state.
        AgentCoreBridgeThreadCheckPoint latestCheckpoint = getLatestCheckpoint(sessionId);
        // Returns null if the bridge call fails; validation then relies on the checkpoint's human
        // ids alone.
        AgentCoreBridgeRunMessagesResult runMessagesForValidation = fetchRunEventMessages(sessionId);
        validateShareItems(items, latestCheckpoint, runMessagesForValidation);

        // 32 hex characters, from a random UUID with its four hyphens removed.
        String shareId = UUID.randomUUID().toString().replace("-", "");

        DoraShareSnapshotEntity entity = new DoraShareSnapshotEntity();
        entity.setId(shareId);
        entity.setAgentId(agentId);
        entity.setSessionId(sessionId);
        entity.setUserId(userAuthority.getUserId());
        entity.setUserName(userAuthority.getUserName());
        // The items are stored as JSON after UnicodeUtil.encodeFourByteChars; every reader in this
        // class decodes with decodeFourByteChars before parsing.
        entity.setSnapshotData(UnicodeUtil.encodeFourByteChars(JSON.toJSONString(items)));
        entity.setCreatedAt(System.currentTimeMillis());

        try {
            snapshotRepo.save(entity);
            FineLoggerFactory.getLogger().info("Share snapshot created, shareId={}, sessionId={}", shareId, sessionId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save share snapshot failed, sessionId={}", sessionId, e);
            // The save error is rethrown with a message localized to the session's user locale,
            // and the cause is kept.
            throw new RuntimeException(DoraI18nUtils.getText(session.getUserLocale(), "Fine-Plugin-ChatBI_Dora_Share_Snapshot_Create_Failed"), e);
        }

        ShareSnapshotDTO dto = new ShareSnapshotDTO();
        dto.setShareId(shareId);
        return dto;
    }

    @Override
    public ShareSnapshotDetailDTO getShareSnapshotDetail(String shareId) {
        if (shareId == null || shareId.trim().isEmpty()) {
            throw new IllegalArgumentException("shareId cannot be empty");
        }

        // No ownership check applies here: anyone holding the shareId can read the snapshot.
        DoraShareSnapshotEntity entity = snapshotRepo.findById(shareId);
        if (entity == null) {
            throw new IllegalArgumentException("Share snapshot not found: " + shareId);
        }

        // 反序列化 shareItems
        List<ShareSnapshotItem> shareItems = new ArrayList<>();
        try {
            // Parsing errors are logged and leave shareItems empty. With no items, the rebuilt
            // message list below comes out empty rather than failing.
            List<ShareSnapshotItem> itemList = ConversationMapper.readList(
                    UnicodeUtil.decodeFourByteChars(entity.getSnapshotData()),
                    new TypeReference<List<ShareSnapshotItem>>() {}
            );
            if (itemList != null) {
                shareItems.addAll(itemList);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Deserialize share snapshot data failed, shareId={}", shareId, e);
        }

        // 获取 agent 信息
        AgentDisplayInfoDTO agentInfo = null;
        if (entity.getAgentId() != null) {
            try {
                // Only a published agent is looked up. If it is missing or the lookup throws,
                // agentInfo stays null and the rest of the detail is still built.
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
        detailDTO.setShareItems(shareItems);

        // 从 bridgeConnector 获取 checkpoint 和 threadId
        if (StringUtils.isNotBlank(entity.getSessionId())) {
            try {
                // History is read live from the bridge each time, so the shared turns reflect the
                // thread's current checkpoint and run_events, not state copied at creation.
                AgentCoreBridgeThreadHistory threadHistory = bridgeConnector.getThreadHistory(entity.getSessionId());
                if (threadHistory != null && threadHistory.getCheckpoint() != null) {
                    detailDTO.setThreadId(threadHistory.getThreadId());

                    AgentCoreBridgeThreadCheckPoint latestCheckpoint = threadHistory.getCheckpoint();
                    // Keeps only the turns whose human message id appears among the stored items,
                    // with thinking removed per item.
                    List<AgentCoreBridgeDisplayMessage> sharedMessages = buildShareDisplayMessages(
                            entity.getSessionId(),
                            latestCheckpoint,
                            shareItems
                    );
                    detailDTO.setMessages(sharedMessages);

                    // Also refreshes the whitelist cache for this shareId. The returned
                    // checkpoint's artifacts are filtered by the same set, so every artifact it
                    // lists is linked from a shared message.
                    Set<String> artifactWhitelist = safeExtractArtifactWhitelist(shareId, sharedMessages);
                    detailDTO.setCheckpoint(buildShareStateCheckpoint(latestCheckpoint, artifactWhitelist));
                }
            } catch (Exception e) {
                // Any bridge or rebuild failure leaves threadId, messages and checkpoint unset on
                // the DTO, while the items and agent info already set are still returned.
                FineLoggerFactory.getLogger().error("Get AgentCoreBridge thread history failed, shareId={}, sessionId={}",
                        shareId, entity.getSessionId(), e);
            }
        }

        return detailDTO;
    }

    @Override
    public ShareSnapshotDTO createReportShareSnapshot(String agentId, String sessionId,
                                                      String queryId, UserAuthority userAuthority) {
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

        // The first REPORT-type reference recorded for the query is the one shared.
        QueryResourceReference reportReference = findReportReference(session, queryId);
        if (reportReference == null || StringUtils.isBlank(reportReference.getId())) {
            throw new IllegalArgumentException("Report reference not found, queryId=" + queryId);
        }

        String reportId = reportReference.getId();
        // Returns the marked block for this report id, or the whole report when no block is found,
        // or null when the payload can't be parsed; both null and blank stop creation here.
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
        // The stored payload is a single ReportShareSnapshotDataDTO object, not the item list used
        // by turn shares, though both go to the same repository.
        entity.setSnapshotData(UnicodeUtil.encodeFourByteChars(JSON.toJSONString(reportDataDTO)));
        entity.setCreatedAt(System.currentTimeMillis());

        try {
            snapshotRepo.save(entity);
            FineLoggerFactory.getLogger().info("Report share snapshot created, shareId={}, sessionId={}, queryId={}",
                    shareId, sessionId, queryId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save report share snapshot failed, sessionId={}, queryId={}",
                    sessionId, queryId, e);
            throw new RuntimeException(DoraI18nUtils.getText(session.getUserLocale(), "Fine-Plugin-ChatBI_Dora_Report_Share_Snapshot_Create_Failed"), e);
        }

        ShareSnapshotDTO dto = new ShareSnapshotDTO();
        dto.setShareId(shareId);
        return dto;
    }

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
            // A parse failure is fatal here, unlike the turn-share reader. The message uses the
            // default locale because no session is loaded for this call.
            reportDataDTO = ConversationMapper.read(
                    UnicodeUtil.decodeFourByteChars(entity.getSnapshotData()),
                    ReportShareSnapshotDataDTO.class
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Deserialize report share snapshot failed, shareId={}", shareId, e);
            throw new RuntimeException(DoraI18nUtils.getText("Fine-Plugin-ChatBI_Dora_Report_Share_Snapshot_Get_Failed"), e);
        }

        ReportShareSnapshotDetailDTO detailDTO = new ReportShareSnapshotDetailDTO();
        detailDTO.setShareId(shareId);
        // A payload that parses to null yields an empty snapshot string.
        detailDTO.setReportSnapshot(reportDataDTO == null ? "" : reportDataDTO.getReportSnapshot());
        return detailDTO;
    }

    private Queue<String> extractUserQueries(AgentSession session) {
        Queue<String> queries = new LinkedList<>();
        for (AgentMessage msg : session.getMessages()) {
            if ("user".equals(msg.getRole())) {
                queries.add(msg.getContent() != null ? msg.getContent() : "");
            }
        }
        return queries;
    }

    private List<AgentChatMessageData> filterThinkingMessages(List<AgentChatMessageData> results) {
        if (results == null) {
            return new ArrayList<>();
        }
        return results.stream()
                .filter(data -> !"thinking".equals(data.getType()))
                .collect(Collectors.toList());
    }

    private String resolveQueryType(List<AgentChatMessageData> results) {
        if (results == null || results.isEmpty()) {
            return "PENDING";
        }
        AgentChatMessageData last = results.get(results.size() - 1);
        if ("START".equals(last.getStatus()) || "PROCESSING".equals(last.getStatus())) {
            return "PENDING";
        }
        return "SUCCESS";
    }

    private QueryResourceReference findReportReference(AgentSession session, String queryId) {
        // Walks the query's references in order and returns on the first REPORT match; null when
        // none match.
        List<QueryResourceReference> queryResourceReferences = session.getQueryResourceReferences(queryId);
        for (QueryResourceReference queryResourceReference : queryResourceReferences) {
            if (QueryResourceReferenceType.REPORT == queryResourceReference.getType()) {
                return queryResourceReference;
            }
        }
        return null;
    }

    private String extractReportSnapshot(QueryResourceReference reportReference, String queryId) {
        try {
            // Any exception, from parsing the payload or from reading it, is caught below and
            // becomes null.
            ReportSkillResultData resultData = CopilotUtils.parse(reportReference.getPayload(), ReportSkillResultData.class);
            String fullReport = resultData.getFullReport();
            String reportContent = extractReportContentByReportId(fullReport, reportReference.getId());
            // Falls back to the full report when the block is missing, unterminated or blank.
            return StringUtils.isBlank(reportContent) ? fullReport : reportContent;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Parse report payload failed, queryId={}, reportId={}",
                    queryId, reportReference.getId(), e);
            return null;
        }
    }

    /**
     * Returns the text between a report's start and end markers, or null if either input is blank
     * or any marker is missing.
     */
    private String extractReportContentByReportId(String fullReport, String reportId) {
        if (StringUtils.isBlank(fullReport) || StringUtils.isBlank(reportId)) {
            return null;
        }

        // Example: fullReport "a<<<FDA_BLOCK_START:report?id=r1&v=2>>>BODY<<<FDA_BLOCK_END:r1>>>z"
        // with reportId "r1" finds the start token at index 1.
        String startToken = REPORT_START_LABEL_PREFIX + reportId;
        int startIndex = fullReport.indexOf(startToken);
        if (startIndex < 0) {
            return null;
        }

        // The start label ends at the first ">>>" after the token, which skips "&v=2" in the
        // example.
        int startLabelEnd = fullReport.indexOf(REPORT_LABEL_SUFFIX, startIndex);
        if (startLabelEnd < 0) {
            return null;
        }

        String endToken = REPORT_END_LABEL_PREFIX + reportId + REPORT_LABEL_SUFFIX;
        // The end token is searched only after the start label, so an earlier end marker is
        // ignored; in the example it is found right after "BODY".
        int endIndex = fullReport.indexOf(endToken, startLabelEnd + REPORT_LABEL_SUFFIX.length());
        if (endIndex < 0) {
            return null;
        }

        // Everything between the start label and the end token, untrimmed; "BODY" in the example.
        return fullReport.substring(startLabelEnd + REPORT_LABEL_SUFFIX.length(), endIndex);
    }

    private AgentCoreBridgeThreadCheckPoint getLatestCheckpoint(String sessionId) {
        // Used only on the create path, where a missing checkpoint must fail. The read paths
        // instead check the history themselves and degrade quietly.
        AgentCoreBridgeThreadHistory threadHistory = bridgeConnector.getThreadHistory(sessionId);
        if (threadHistory == null || threadHistory.getCheckpoint() == null) {
            throw new IllegalArgumentException("Checkpoint not found, sessionId=" + sessionId);
        }
        AgentCoreBridgeThreadCheckPoint latestCheckpoint = threadHistory.getCheckpoint();
        if (latestCheckpoint == null || latestCheckpoint.getValues() == null) {
            throw new IllegalArgumentException("Checkpoint values not found, sessionId=" + sessionId);
        }
        return latestCheckpoint;
    }

    private void validateShareItems(List<ShareSnapshotItem> items,
                                    AgentCoreBridgeThreadCheckPoint checkpoint,
                                    AgentCoreBridgeRunMessagesResult runMessages) {
        // The checkpoint set is the base, and the run_events ids are added to it. An id seen in
        // either source passes.
        Set<String> humanMessageIds = extractHumanMessageIds(checkpoint);
        humanMessageIds.addAll(extractRunEventsHumanMessageIds(runMessages));

        // An empty set means the thread has no human turn to share, so every item would be
        // rejected anyway.
        if (humanMessageIds.isEmpty()) {
            throw new IllegalArgumentException("Human messages not found in checkpoint");
        }

        for (ShareSnapshotItem item : items) {
            // A null item, or one with a blank queryId, fails the whole request; nothing is saved
            // if any item is invalid.
            if (item == null || StringUtils.isBlank(item.getQueryId())) {
                throw new IllegalArgumentException("Share item queryId cannot be empty");
            }
            if (!humanMessageIds.contains(item.getQueryId())) {
                throw new IllegalArgumentException("Share item queryId is not a canonical human message id, queryId=" + item.getQueryId());
            }
        }
    }

    private Set<String> extractRunEventsHumanMessageIds(AgentCoreBridgeRunMessagesResult runMessages) {
        Set<String> ids = new HashSet<>();
        if (runMessages == null || CollectionUtils.isEmpty(runMessages.getData())) {
            return ids;
        }
        // Run_events rows are turned into display messages first, so ids are read the same way as
        // for the shared message list.
        List<AgentCoreBridgeDisplayMessage> eventMessages = AgentCoreBridgeDisplayMessageUtils.toDisplayMessages(runMessages.getData());
        for (AgentCoreBridgeDisplayMessage message : eventMessages) {
            // Only non-null "human" messages with a non-blank id count.
            if (message == null || !"human".equals(message.getType()) || StringUtils.isBlank(message.getId())) {
                continue;
            }
            ids.add(message.getId());
        }
        return ids;
    }

    private Set<String> extractHumanMessageIds(AgentCoreBridgeThreadCheckPoint checkpoint) {
        Set<String> humanMessageIds = new HashSet<>();
        // A missing checkpoint, missing values or no messages give an empty set, not an error.
        if (checkpoint == null || checkpoint.getValues() == null || CollectionUtils.isEmpty(checkpoint.getValues().getMessages())) {
            return humanMessageIds;
        }
        for (AgentCoreBridgeThreadCheckPoint.Message message : checkpoint.getValues().getMessages()) {
            if (message == null || !"human".equals(message.getType()) || StringUtils.isBlank(message.getId())) {
                continue;
            }
            humanMessageIds.add(message.getId());
        }
        return humanMessageIds;
    }

    private AgentCoreBridgeThreadCheckPoint buildShareStateCheckpoint(AgentCoreBridgeThreadCheckPoint checkpoint,
                                                                      Set<String> allowedArtifacts) {
        // Copies the checkpoint identity, timestamp and metadata, but builds new values holding
        // only filtered artifacts, empty thread data and no messages. The shared messages travel
        // separately on the detail DTO.
        AgentCoreBridgeThreadCheckPoint shareCheckpoint = new AgentCoreBridgeThreadCheckPoint();
        shareCheckpoint.setCheckpointId(checkpoint.getCheckpointId());
        shareCheckpoint.setParentCheckpointId(checkpoint.getParentCheckpointId());
        shareCheckpoint.setTs(checkpoint.getTs());
        shareCheckpoint.setMetadata(checkpoint.getMetadata());
        // The pending writes go into a new list, so adding to or removing from it leaves the
        // source checkpoint's list as it was.
        shareCheckpoint.setPendingWrites(checkpoint.getPendingWrites() == null
                ? new ArrayList<>()
                : new ArrayList<>(checkpoint.getPendingWrites()));

        AgentCoreBridgeThreadCheckPoint.Values values = new AgentCoreBridgeThreadCheckPoint.Values();
        List<String> sharedArtifacts = new ArrayList<>();
        if (checkpoint.getValues() != null && checkpoint.getValues().getArtifacts() != null) {
            for (String artifact : checkpoint.getValues().getArtifacts()) {
                if (allowedArtifacts.contains(normalizeArtifactPathForMatch(artifact))) {
                    sharedArtifacts.add(artifact);
                }
            }
        }
        values.setArtifacts(sharedArtifacts);
        values.setThreadData(new AgentCoreBridgeThreadCheckPoint.ThreadData());
        values.setMessages(new ArrayList<>());

        shareCheckpoint.setValues(values);
        return shareCheckpoint;
    }

    /**
     * Returns the cached set for the shareId when there is one. Otherwise it computes the set and
     * caches it when it is not empty. The get and put are separate steps, so concurrent first calls may each compute a
     * set, and the last put wins.
     */
    @Override
    public Set<String> getShareArtifactWhitelist(String shareId) {
        // A blank id neither reads nor writes the cache.
        if (StringUtils.isBlank(shareId)) {
            return new HashSet<>();
        }
        Set<String> cached = artifactWhitelistCache.get(shareId);
        if (cached != null) {
            return cached;
        }
        Set<String> whitelist = computeShareArtifactWhitelist(shareId);
        // Only a non-empty set is cached, so unknown or failed ids add no entry. It stays in place
        // until the detail view recomputes and overwrites it.
        if (!whitelist.isEmpty()) {
            artifactWhitelistCache.put(shareId, whitelist);
        }
        return whitelist;
    }

    /**
     * Runs the same rebuild as the detail view: decode the items, load the thread history, select
     * the shared turns, then collect paths. Any missing piece or exception gives an empty set.
     */
    private Set<String> computeShareArtifactWhitelist(String shareId) {
        try {
            DoraShareSnapshotEntity entity = snapshotRepo.findById(shareId);
            if (entity == null || StringUtils.isBlank(entity.getSessionId())) {
                return new HashSet<>();
            }
            List<ShareSnapshotItem> shareItems = ConversationMapper.readList(
                    UnicodeUtil.decodeFourByteChars(entity.getSnapshotData()),
                    new TypeReference<List<ShareSnapshotItem>>() {});
            // Turn shares store a list of items; with no items, no turn is shared and no path can
            // be whitelisted.
            if (CollectionUtils.isEmpty(shareItems)) {
                return new HashSet<>();
            }
            AgentCoreBridgeThreadHistory threadHistory = bridgeConnector.getThreadHistory(entity.getSessionId());
            if (threadHistory == null || threadHistory.getCheckpoint() == null) {
                return new HashSet<>();
            }
            List<AgentCoreBridgeDisplayMessage> sharedMessages = buildShareDisplayMessages(
                    entity.getSessionId(),
                    threadHistory.getCheckpoint(),
                    shareItems);
            return extractArtifactPaths(sharedMessages);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Compute share artifact whitelist failed, shareId={}", shareId, e);
            return new HashSet<>();
        }
    }

    private Set<String> safeExtractArtifactWhitelist(String shareId, List<AgentCoreBridgeDisplayMessage> sharedMessages) {
        try {
            Set<String> whitelist = extractArtifactPaths(sharedMessages);
            // Unlike getShareArtifactWhitelist, this caches even an empty set. A later
            // getShareArtifactWhitelist call then returns that empty set without recomputing.
            artifactWhitelistCache.put(shareId, whitelist);
            return whitelist;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Extract share artifact whitelist failed, shareId={}", shareId, e);
            return new HashSet<>();
        }
    }

    private Set<String> extractArtifactPaths(List<AgentCoreBridgeDisplayMessage> messages) {
        // Insertion order is kept and duplicates collapse, so a file linked twice appears once, in
        // the position where it was first seen.
        Set<String> paths = new LinkedHashSet<>();
        if (CollectionUtils.isEmpty(messages)) {
            return paths;
        }
        for (AgentCoreBridgeDisplayMessage message : messages) {
            if (message == null) {
                continue;
            }
            // Both valid and invalid tool calls are scanned for present_files paths.
            // Thinking-stripped ai messages have both lists emptied, so they contribute only
            // through their content.
            collectPresentFilesArtifacts(message.getToolCalls(), paths);
            collectPresentFilesArtifacts(message.getInvalidToolCalls(), paths);
            // Non-string content is turned into JSON text first, so links inside structured
            // content blocks are matched too.
            collectMarkdownArtifacts(stringifyContent(message.getContent()), paths);
        }
        return paths;
    }

    private void collectPresentFilesArtifacts(List<AgentCoreBridgeDisplayMessage.ToolCall> toolCalls, Set<String> paths) {
        if (CollectionUtils.isEmpty(toolCalls)) {
            return;
        }
        for (AgentCoreBridgeDisplayMessage.ToolCall toolCall : toolCalls) {
            if (toolCall == null || !PRESENT_FILES_TOOL_NAME.equals(toolCall.getName())) {
                continue;
            }
            Object args = toolCall.getArgs();
            // Args must be a Map and the filepaths value a List; other shapes are skipped
            // silently, as are non-string list entries.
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
        Matcher matcher = MARKDOWN_ARTIFACT_LINK_PATTERN.matcher(contentText);
        // Every match in the text is taken, not only the first.
        while (matcher.find()) {
            addArtifactPath(matcher.group(1), paths);
        }
    }

    private void addArtifactPath(String rawPath, Set<String> paths) {
        String normalized = normalizeArtifactPathForMatch(rawPath);
        // Paths outside the outputs directory are dropped even when they come from present_files.
        if (StringUtils.isNotBlank(normalized) && normalized.startsWith(OUTPUTS_PATH_PREFIX)) {
            paths.add(normalized);
        }
    }

    private String stringifyContent(Object content) {
        if (content == null) {
            return "";
        }
        if (content instanceof String) {
            return (String) content;
        }
        // Turns lists or maps of content parts into one string for regex matching.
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

    private List<AgentCoreBridgeDisplayMessage> buildShareDisplayMessages(String sessionId,
                                                                          AgentCoreBridgeThreadCheckPoint checkpoint,
                                                                          List<ShareSnapshotItem> shareItems) {
        // The checkpoint messages are copied by the utility before they are merged or filtered.
        List<AgentCoreBridgeDisplayMessage> checkpointMessages =
                AgentCoreBridgeDisplayMessageUtils.copyCheckpointMessages(checkpoint);
        // A failed fetch gives null, which is treated like no rows, so only the checkpoint
        // messages are used.
        AgentCoreBridgeRunMessagesResult runMessages = fetchRunEventMessages(sessionId);
        List<AgentCoreBridgeRunMessageEvent> runEventRows = runMessages == null || runMessages.getData() == null
                ? new ArrayList<>()
                : runMessages.getData();
        List<AgentCoreBridgeDisplayMessage> eventMessages =
                AgentCoreBridgeDisplayMessageUtils.toDisplayMessages(runEventRows);
        // Without run_events rows the checkpoint messages are used as they are; otherwise both sources are merged.
        List<AgentCoreBridgeDisplayMessage> displayMessages = CollectionUtils.isEmpty(eventMessages)
                ? checkpointMessages
                : AgentCoreBridgeDisplayMessageUtils.mergeCheckpointAndRunEventMessages(
                sessionId, checkpointMessages, eventMessages);
        // Turn selection runs on the merged list, so human ids from either source can open a turn.
        return extractSharedDisplayMessages(displayMessages, shareItems);
    }

    private AgentCoreBridgeRunMessagesResult fetchRunEventMessages(String sessionId) {
        try {
            return bridgeConnector.listThreadMessages(sessionId, HISTORY_RUN_EVENTS_LIMIT);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn("Load bridge run_events messages failed for share snapshot, sessionId={}",
                    sessionId, e);
            return null;
        }
    }

    private List<AgentCoreBridgeDisplayMessage> extractSharedDisplayMessages(List<AgentCoreBridgeDisplayMessage> messages,
                                                                              List<ShareSnapshotItem> shareItems) {
        // Keyed by queryId. If two items name the same id, the later item decides whether thinking
        // is kept.
        Map<String, ShareSnapshotItem> shareItemMap = new LinkedHashMap<>();
        for (ShareSnapshotItem item : shareItems) {
            shareItemMap.put(item.getQueryId(), item);
        }

        // A turn starts at each human message and runs up to the next one. Example: [human h1, ai
        // a1, human h2, ai a2, tool t2] with one item for h2 gives h2, a2 and t2, or h2 and a2
        // with thinking removed.
        List<AgentCoreBridgeDisplayMessage> currentTurnMessages = new ArrayList<>();
        String currentTurnQueryId = null;
        List<AgentCoreBridgeDisplayMessage> sharedMessages = new ArrayList<>();
        for (AgentCoreBridgeDisplayMessage message : messages) {
            if (message == null) {
                continue;
            }
            if ("human".equals(message.getType())) {
                // Closes the previous turn before this human message opens the next. Messages
                // before the first human form a turn keyed by null, which is kept only if some
                // item has a null queryId.
                appendSharedDisplayTurnMessages(sharedMessages, currentTurnMessages, shareItemMap.get(currentTurnQueryId));
                currentTurnMessages = new ArrayList<>();
                currentTurnQueryId = message.getId();
            }
            // Every kept message is a copy, so stripping or later edits don't reach the source
            // lists.
            currentTurnMessages.add(copyDisplayMessage(message));
        }
        // The loop only closes turns when it meets a human message, so the last turn is flushed
        // here.
        appendSharedDisplayTurnMessages(sharedMessages, currentTurnMessages, shareItemMap.get(currentTurnQueryId));
        return sharedMessages;
    }

    private void appendSharedDisplayTurnMessages(List<AgentCoreBridgeDisplayMessage> sharedMessages,
                                                  List<AgentCoreBridgeDisplayMessage> turnMessages,
                                                  ShareSnapshotItem shareItem) {
        // Turns with no matching share item are dropped whole.
        if (turnMessages == null || turnMessages.isEmpty() || shareItem == null) {
            return;
        }
        for (AgentCoreBridgeDisplayMessage message : turnMessages) {
            AgentCoreBridgeDisplayMessage nextMessage = shareItem.isIncludeThinking()
                    ? message
                    : stripThinkingDisplayMessage(message);
            if (nextMessage != null) {
                sharedMessages.add(nextMessage);
            }
        }
    }

    /**
     * 移除content中的思考污染
     * @param content 原始内容
     * @return 移除思考标签后的内容
     */
    private Object stripThinkingContent(Object content) {
        if (content instanceof String) {
            // Removes each <think>…</think> block non-greedily, with the whitespace around its
            // contents, then trims. "<think>plan</think>\nAnswer" becomes "Answer".
            return ((String)content).replaceAll("<think>\\s*[\\s\\S]*?\\s*</think>", "").trim();
        }

        // Content that is neither a String nor a List, including null, is returned unchanged.
        if (!(content instanceof List)) {
            return content;
        }

        List<?> contentList = (List<?>)content;
        List<Object> strippedContent = new ArrayList<>();
        for (Object item : contentList) {
            // Only Map parts whose "type" is "thinking" are dropped; all other parts keep their
            // order.
            if (item instanceof Map && "thinking".equals(((Map<?, ?>)item).get("type"))) {
                continue;
            }
            strippedContent.add(item);
        }
        return strippedContent;
    }

    private AgentCoreBridgeDisplayMessage stripThinkingDisplayMessage(AgentCoreBridgeDisplayMessage message) {
        if (message == null) {
            return null;
        }
        // Tool result messages are dropped entirely when thinking is excluded.
        if ("tool".equals(message.getType())) {
            return null;
        }
        // Human and other non-ai messages pass through untouched.
        if (!"ai".equals(message.getType())) {
            return message;
        }

        AgentCoreBridgeDisplayMessage strippedMessage = copyDisplayMessage(message);
        strippedMessage.setContent(stripThinkingContent(message.getContent()));
        if (message.getAdditionalKwargs() != null) {
            Map<String, Object> kwargs = new LinkedHashMap<>(message.getAdditionalKwargs());
            // The kwargs map is copied before removal, so the original message keeps its
            // reasoning_content.
            kwargs.remove("reasoning_content");
            strippedMessage.setAdditionalKwargs(kwargs);
        }
        // Tool calls are cleared along with the thinking, so a stripped ai message shows only its
        // text.
        strippedMessage.setToolCalls(new ArrayList<>());
        strippedMessage.setInvalidToolCalls(new ArrayList<>());
        return strippedMessage;
    }

    /**
     * A shallow copy: the tool call list and the two maps are new, but content and each tool
     * call's args are the same objects as in the source.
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
        copiedMessage.setAdditionalKwargs(message.getAdditionalKwargs() == null ? null : new LinkedHashMap<>(message.getAdditionalKwargs()));
        copiedMessage.setResponseMetadata(message.getResponseMetadata() == null ? null : new LinkedHashMap<>(message.getResponseMetadata()));
        return copiedMessage;
    }

    private List<AgentCoreBridgeDisplayMessage.ToolCall> copyDisplayToolCalls(List<AgentCoreBridgeDisplayMessage.ToolCall> toolCalls) {
        // A null list stays null, not empty, so a copied message keeps the shape of its source.
        if (toolCalls == null) {
            return null;
        }
        List<AgentCoreBridgeDisplayMessage.ToolCall> copiedToolCalls = new ArrayList<>();
        for (AgentCoreBridgeDisplayMessage.ToolCall toolCall : toolCalls) {
            AgentCoreBridgeDisplayMessage.ToolCall copiedToolCall = new AgentCoreBridgeDisplayMessage.ToolCall();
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
