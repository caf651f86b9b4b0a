/*
 * Builds a reference map for a share stored on this instance. It uses the share snapshot service
 * and the artifact service, both fetched from the conversation context. resolve picks a visitor
 * level from the user's authority and loads the snapshot detail. It takes the first non-empty
 * human message as the query and the last non-empty AI message as the answer, then adds up to
 * MAX_ARTIFACTS whitelisted artifacts, inlining text sources. The keys match the remote resolver's
 * output. A null detail, an empty message list or any exception yields an empty Optional.
 */
package com.solberix.plugin.dora.agent.service.chat.resource;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.service.artifact.AgentArtifactService;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeDisplayMessage;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactContentDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentDisplayInfoDTO;
import com.solberix.plugin.dora.agent.service.dto.ShareSnapshotDetailDTO;
import com.solberix.plugin.dora.agent.service.share.DoraShareSnapshotService;
import com.solberix.plugin.dora.agent.service.share.ShareVisitor;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraPermissionStrategy;
import com.solberix.plugin.dora.auth.service.DoraAuthorizationService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * 本实例分享引用解析器。Visitor 按如下规则确定：
 *
 * <ul>
 *   <li>携带 userId 且具备 {@code AGENT_USE_READ} → {@link ShareVisitor#AGENT_AUTHORIZED}；</li>
 *   <li>携带 userId 但无 {@code AGENT_USE_READ} → {@link ShareVisitor#LOGGED_IN}；</li>
 *   <li>无 userId（匿名）→ {@link ShareVisitor#ANONYMOUS}。</li>
 * </ul>
 */
final class LocalShareReferenceResolver {

    /**
     * Compared against each message's type ignoring case.
     */
    private static final String MESSAGE_TYPE_HUMAN = "human";
    private static final String MESSAGE_TYPE_AI = "ai";

    /**
     * The result holds shareId, an optional visibility, agentId and agentName when they are
     * non-empty, a one-entry turns list and the artifacts list. Visibility is copied as reported,
     * not filtered, in contrast to the remote path.
     */
    Optional<Map<String, Object>> resolve(String shareId, UserAuthority userAuthority) {
        try {
            DoraShareSnapshotService shareService =
                    ConversationContext.getBean(DoraShareSnapshotService.class);
            // The same visitor is passed to the detail lookup and to every artifact content read,
            // so both see one access level.
            ShareVisitor visitor = resolveVisitor(userAuthority);
            ShareSnapshotDetailDTO detail = shareService.getShareSnapshotDetail(shareId, visitor, userAuthority);
            if (detail == null) {
                return Optional.empty();
            }
            List<AgentCoreBridgeDisplayMessage> messages = detail.getMessages();
            if (messages == null || messages.isEmpty()) {
                return Optional.empty();
            }
            Map<String, Object> turn = new LinkedHashMap<String, Object>();
            // With false, the scan stops at the first non-empty human message. With true on the AI
            // call below, it keeps scanning and returns the last non-empty AI message.
            String userQuery = firstMessageContent(messages, MESSAGE_TYPE_HUMAN, false);
            if (StringUtils.isNotEmpty(userQuery)) {
                turn.put("userQuery", ShareReferenceMappingSupport.truncate(userQuery,
                        ShareReferenceMappingSupport.MAX_USER_QUERY));
            }
            String finalAnswer = firstMessageContent(messages, MESSAGE_TYPE_AI, true);
            if (StringUtils.isNotEmpty(finalAnswer)) {
                turn.put("finalAnswer", ShareReferenceMappingSupport.truncate(finalAnswer,
                        ShareReferenceMappingSupport.MAX_FINAL_ANSWER));
            }
            // buildArtifacts fills this list as a side effect, so it must exist before the call.
            // Its contents are final only once the call returns.
            List<String> outputFormats = new ArrayList<String>();
            List<Map<String, Object>> artifacts = buildArtifacts(shareService, shareId, visitor, outputFormats);
            turn.put("outputFormats", outputFormats);
            // 本 DTO 不携带技能名称，置为空列表。
            turn.put("skillNames", new ArrayList<String>());

            Map<String, Object> resolved = new LinkedHashMap<String, Object>();
            resolved.put("shareId", shareId);
            if (StringUtils.isNotEmpty(detail.getVisibility())) {
                resolved.put("visibility", detail.getVisibility());
            }
            AgentDisplayInfoDTO agentInfo = detail.getAgentInfo();
            if (agentInfo != null) {
                ShareReferenceMappingSupport.putIfPresent(resolved, "agentId", agentInfo.getId());
                ShareReferenceMappingSupport.putIfPresent(resolved, "agentName", agentInfo.getName());
            }
            // The singleton is copied into an ArrayList, so the stored turns list is mutable.
            resolved.put("turns", new ArrayList<Map<String, Object>>(Collections.singletonList(turn)));
            resolved.put("artifacts", artifacts);
            return Optional.of(resolved);
        } catch (Exception e) {
            // 未命中时返回空，调用方会降级走远程拉取。
            FineLoggerFactory.getLogger().info(
                    "Local share reference resolve miss, shareId={}, reason={}",
                    shareId, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * visitor 解析：
     * has AGENT_USE_READ → AGENT_AUTHORIZED；
     * logged_in 但缺权限 → LOGGED_IN；
     * anonymous → ANONYMOUS。
     * 任一异常路径（bean 取不到、权限查询抛错）都先写一行 INFO 再降级为 LOGGED_IN。
     */
    private ShareVisitor resolveVisitor(UserAuthority userAuthority) {
        // A null authority or an empty user id is treated as anonymous without calling the
        // authorization service.
        if (userAuthority == null || StringUtils.isEmpty(userAuthority.getUserId())) {
            return ShareVisitor.ANONYMOUS;
        }
        try {
            DoraAuthorizationService authorizationService =
                    ConversationContext.getBean(DoraAuthorizationService.class);
            // AND over a single code simply requires that one permission.
            boolean authorized = authorizationService.hasPermission(
                    userAuthority, new DoraPermissionCode[]{DoraPermissionCode.AGENT_USE_READ},
                    DoraPermissionStrategy.AND);
            return authorized ? ShareVisitor.AGENT_AUTHORIZED : ShareVisitor.LOGGED_IN;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info(
                    "Resolve share reference visitor permission failed, userId={}, reason={}",
                    userAuthority.getUserId(), e.getMessage());
            return ShareVisitor.LOGGED_IN;
        }
    }

    /**
     * Paths come from the share's artifact whitelist, in whatever order the returned Set iterates.
     * Empty paths are skipped. Once MAX_ARTIFACTS entries exist, the remaining paths are passed
     * over with continue, not break. Each entry holds fileName, a possibly null extension, and
     * either inlineSource or summaryHint. Extensions go into outputFormats once each, in
     * first-seen order, and only for paths that get an entry.
     */
    private List<Map<String, Object>> buildArtifacts(DoraShareSnapshotService shareService, String shareId,
                                                     ShareVisitor visitor, List<String> outputFormats) {
        List<Map<String, Object>> artifacts = new ArrayList<Map<String, Object>>();
        Set<String> paths = shareService.getShareArtifactWhitelist(shareId);
        if (paths == null || paths.isEmpty()) {
            return artifacts;
        }
        AgentArtifactService artifactService =
                ConversationContext.getBean(AgentArtifactService.class);
        for (String path : paths) {
            if (StringUtils.isEmpty(path) || artifacts.size() >= ShareReferenceMappingSupport.MAX_ARTIFACTS) {
                continue;
            }
            String extension = ShareReferenceMappingSupport.extensionOf(path);
            if (StringUtils.isNotEmpty(extension) && !outputFormats.contains(extension)) {
                outputFormats.add(extension);
            }
            Map<String, Object> artifact = new LinkedHashMap<String, Object>();
            artifact.put("fileName", ShareReferenceMappingSupport.fileNameOf(path));
            artifact.put("extension", extension);
            // Only whitelisted text extensions trigger a content read. A read that returns null or
            // empty falls back to a hint such as "md artifact".
            if (StringUtils.isNotEmpty(extension)
                    && ShareReferenceMappingSupport.TEXT_ARTIFACT_EXTENSIONS.contains(extension)) {
                String source = fetchArtifactSource(artifactService, shareId, path, visitor);
                if (StringUtils.isNotEmpty(source)) {
                    // For example, a 15000-character HTML source keeps its first 12000 characters.
                    if (source.length() > ShareReferenceMappingSupport.MAX_INLINE_SOURCE) {
                        source = source.substring(0, ShareReferenceMappingSupport.MAX_INLINE_SOURCE);
                    }
                    artifact.put("inlineSource", source);
                } else {
                    artifact.put("summaryHint", ShareReferenceMappingSupport.artifactHint(extension));
                }
            } else {
                artifact.put("summaryHint", ShareReferenceMappingSupport.artifactHint(extension));
            }
            artifacts.add(artifact);
        }
        return artifacts;
    }

    /**
     * Returns null for a null DTO or for any exception, logged at INFO. One unreadable artifact
     * then becomes a summary hint instead of failing the whole share.
     */
    private String fetchArtifactSource(AgentArtifactService artifactService, String shareId,
                                       String path, ShareVisitor visitor) {
        try {
            AgentArtifactContentDTO content =
                    artifactService.getShareArtifactContent(shareId, path, visitor);
            return content == null ? null : content.getContent();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info(
                    "Local share artifact content miss, shareId={}, path={}", shareId, path);
            return null;
        }
    }

    /**
     * When last is true, the method returns the last match, not the first. In both modes, messages
     * whose content turns into an empty string are ignored. Example: AI contents "", "draft",
     * "final" give "final" when last is true and "draft" when it is false.
     */
    private String firstMessageContent(List<AgentCoreBridgeDisplayMessage> messages,
                                       String type, boolean last) {
        String result = null;
        for (AgentCoreBridgeDisplayMessage message : messages) {
            if (message == null || !type.equalsIgnoreCase(message.getType())) {
                continue;
            }
            String text = stringifyContent(message.getContent());
            if (StringUtils.isEmpty(text)) {
                continue;
            }
            if (!last) {
                return text;
            }
            result = text;
        }
        return result;
    }

    /**
     * String content is trimmed. List content joins the "text" value of each Map block and each
     * bare String block with no separator, then trims the result. A list that yields no text
     * returns null. Any other type falls back to String.valueOf.
     */
    private String stringifyContent(Object content) {
        if (content == null) {
            return null;
        }
        if (content instanceof String) {
            return ((String) content).trim();
        }
        if (content instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object block : (List<?>) content) {
                if (block instanceof Map) {
                    Object text = ((Map<?, ?>) block).get("text");
                    if (text != null) {
                        sb.append(text);
                    }
                } else if (block instanceof String) {
                    sb.append((String) block);
                }
            }
            return sb.length() == 0 ? null : sb.toString().trim();
        }
        return String.valueOf(content).trim();
    }
}
