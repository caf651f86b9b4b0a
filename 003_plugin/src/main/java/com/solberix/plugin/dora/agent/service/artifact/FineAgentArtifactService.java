package com.solberix.plugin.dora.agent.service.artifact;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.entity.share.DoraShareSnapshotEntity;
import com.solberix.plugin.dora.agent.repository.DoraShareSnapshotRepo;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeArtifact;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactAccessDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactContentDTO;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.solberix.plugin.dora.agent.service.share.DoraShareSnapshotService;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Agent 产物内容服务实现。
 */
@AutoBind
public class FineAgentArtifactService implements AgentArtifactService {

    private static final String OUTPUTS_VIRTUAL_PREFIX = "/mnt/user-data/outputs/";
    private static final String UPLOADS_VIRTUAL_PREFIX = "/mnt/user-data/uploads/";
    private static final Set<String> TEXT_PREVIEW_EXTENSION_SET = new HashSet<>(Arrays.asList(
            "css",
            "csv",
            "html",
            "js",
            "json",
            "jsx",
            "less",
            "log",
            "md",
            "py",
            "sql",
            "svg",
            "text",
            "ts",
            "tsx",
            "txt",
            "xml",
            "yaml",
            "yml"
    ));

    private final DoraSessionService sessionService = ConversationContext.getBean(DoraSessionService.class);
    private final AgentCoreBridgeConnector bridgeConnector = ConversationContext.getBean(AgentCoreBridgeConnector.class);
    private final DoraShareSnapshotRepo shareSnapshotRepo = ConversationContext.getBean(DoraShareSnapshotRepo.class);
    private final DoraShareSnapshotService shareSnapshotService = ConversationContext.getBean(DoraShareSnapshotService.class);

    @Override
    public AgentArtifactContentDTO getArtifactContent(String sessionId, String path, UserAuthority userAuthority) {
        AgentArtifactAccessDTO accessDTO = prepareArtifactAccess(sessionId, path, userAuthority);
        ensureTextPreviewArtifact(accessDTO.getPath());
        FineLoggerFactory.getLogger().info("Get artifact content, sessionId={}, path={}, userId={}",
                accessDTO.getSessionId(), accessDTO.getPath(), userAuthority == null ? null : userAuthority.getUserId());
        AgentCoreBridgeArtifact artifact = bridgeConnector.getArtifactPreview(accessDTO.getSessionId(), accessDTO.getPath(), resolveUserId(userAuthority));
        AgentArtifactContentDTO dto = new AgentArtifactContentDTO();
        dto.setContent(new String(artifact.getContent(), StandardCharsets.UTF_8));
        dto.setContentType(artifact.getContentType());
        dto.setFileName(artifact.getFileName());
        return dto;
    }

    @Override
    public AgentArtifactAccessDTO prepareArtifactAccess(String sessionId, String path, UserAuthority userAuthority) {
        String validSessionId = requireSessionId(sessionId);
        String normalizedPath = normalizeAndValidateArtifactPath(path);
        requireAuthorizedSession(validSessionId, userAuthority);
        AgentArtifactAccessDTO dto = new AgentArtifactAccessDTO();
        dto.setSessionId(validSessionId);
        dto.setPath(normalizedPath);
        return dto;
    }

    @Override
    public AgentArtifactContentDTO getShareArtifactContent(String shareId, String path) {
        AgentArtifactAccessDTO accessDTO = prepareShareArtifactAccess(shareId, path);
        ensureTextPreviewArtifact(accessDTO.getPath());
        FineLoggerFactory.getLogger().info("Get share artifact content, shareId={}, sessionId={}, path={}",
                shareId, accessDTO.getSessionId(), accessDTO.getPath());
        AgentCoreBridgeArtifact artifact = bridgeConnector.getArtifactPreview(accessDTO.getSessionId(), accessDTO.getPath(), null);
        AgentArtifactContentDTO dto = new AgentArtifactContentDTO();
        dto.setContent(new String(artifact.getContent(), StandardCharsets.UTF_8));
        dto.setContentType(artifact.getContentType());
        dto.setFileName(artifact.getFileName());
        return dto;
    }

    @Override
    public AgentArtifactAccessDTO prepareShareArtifactAccess(String shareId, String path) {
        if (shareId == null || shareId.trim().isEmpty()) {
            throw new IllegalArgumentException("shareId cannot be empty");
        }
        String normalizedPath = normalizeAndValidateArtifactPath(path);
        DoraShareSnapshotEntity snapshot = shareSnapshotRepo.findById(shareId.trim());
        if (snapshot == null) {
            throw new IllegalArgumentException("Share snapshot not found: " + shareId);
        }
        String sessionId = snapshot.getSessionId();
        if (StringUtils.isBlank(sessionId)) {
            throw new IllegalArgumentException("Share snapshot has no session: " + shareId);
        }
        Set<String> allowedPaths = shareSnapshotService.getShareArtifactWhitelist(shareId.trim());
        if (!allowedPaths.contains(normalizedPath)) {
            throw new IllegalArgumentException("artifact is not shared by this snapshot: " + normalizedPath);
        }
        AgentArtifactAccessDTO dto = new AgentArtifactAccessDTO();
        dto.setSessionId(sessionId);
        dto.setPath(normalizedPath);
        return dto;
    }

    @Override
    public JSONObject installSkill(String sessionId, String path, String creatorId, boolean overwrite, UserAuthority userAuthority) {
        AgentArtifactAccessDTO accessDTO = prepareArtifactAccess(sessionId, path, userAuthority);
        ensureGeneratedSkillArchiveArtifact(accessDTO.getPath());
        String resolvedCreatorId = creatorId == null || creatorId.trim().isEmpty()
                ? userAuthority.getUserId()
                : creatorId.trim();
        return bridgeConnector.installSkill(accessDTO.getSessionId(), accessDTO.getPath(),
                resolvedCreatorId, overwrite, resolveUserId(userAuthority));
    }

    private String resolveUserId(UserAuthority userAuthority) {
        if (userAuthority == null || userAuthority.getUserId() == null || userAuthority.getUserId().trim().isEmpty()) {
            return null;
        }
        return userAuthority.getUserId().trim();
    }

    private void requireAuthorizedSession(String sessionId, UserAuthority userAuthority) {
        AgentSession session = sessionService.getSession(sessionId, userAuthority);
        if (session == null) {
            throw new IllegalArgumentException("Session not found: " + sessionId);
        }
    }

    private String requireSessionId(String sessionId) {
        if (sessionId == null || sessionId.trim().isEmpty()) {
            throw new IllegalArgumentException("sessionId cannot be empty");
        }
        return sessionId.trim();
    }

    private String normalizeAndValidateArtifactPath(String path) {
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException("path cannot be empty");
        }
        String normalizedPath = normalizeArtifactPath(path.trim());
        if (normalizedPath == null || !isSafeArtifactPath(normalizedPath)) {
            throw new IllegalArgumentException("artifact path is invalid");
        }
        return normalizedPath;
    }

    private String normalizeArtifactPath(String path) {
        if (path.startsWith("file://")) {
            try {
                URL parsedUrl = new URL(path);
                if (!"file".equalsIgnoreCase(parsedUrl.getProtocol())) {
                    return null;
                }
                return decodePath(parsedUrl.getPath());
            } catch (Exception ignored) {
                return null;
            }
        }
        if (!path.startsWith(OUTPUTS_VIRTUAL_PREFIX) && !path.startsWith(UPLOADS_VIRTUAL_PREFIX)) {
            return null;
        }
        return path;
    }

    private String decodePath(String path) {
        try {
            return URLDecoder.decode(path, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return null;
        }
    }

    private boolean isSafeArtifactPath(String path) {
        String validPrefix = resolveValidVirtualPrefix(path);
        if (validPrefix == null) {
            return false;
        }
        if (path.indexOf('\u0000') >= 0) {
            return false;
        }
        String relativePath = path.substring(validPrefix.length());
        if (relativePath.trim().isEmpty()) {
            return false;
        }
        String[] segments = relativePath.split("/");
        for (String segment : segments) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    private String resolveValidVirtualPrefix(String path) {
        if (path.startsWith(OUTPUTS_VIRTUAL_PREFIX)) {
            return OUTPUTS_VIRTUAL_PREFIX;
        }
        if (path.startsWith(UPLOADS_VIRTUAL_PREFIX)) {
            return UPLOADS_VIRTUAL_PREFIX;
        }
        return null;
    }

    private void ensureTextPreviewArtifact(String path) {
        String extension = getArtifactExtension(path);
        if (!TEXT_PREVIEW_EXTENSION_SET.contains(extension)) {
            throw new IllegalArgumentException("artifact preview is not supported for this file type");
        }
    }

    private void ensureSkillArchiveArtifact(String path) {
        String extension = getArtifactExtension(path);
        if (!"zip".equals(extension) && !"skill".equals(extension)) {
            throw new IllegalArgumentException("artifact is not a skill archive");
        }
    }

    private void ensureGeneratedSkillArchiveArtifact(String path) {
        if (!path.startsWith(OUTPUTS_VIRTUAL_PREFIX)) {
            throw new IllegalArgumentException("artifact is not a generated skill archive");
        }
        ensureSkillArchiveArtifact(path);
    }

    private String getArtifactExtension(String path) {
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex < 0 || dotIndex >= path.length() - 1) {
            return "";
        }
        return path.substring(dotIndex + 1).toLowerCase(Locale.ROOT);
    }
}
