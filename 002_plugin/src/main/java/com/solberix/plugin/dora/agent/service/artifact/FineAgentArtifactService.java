/*
 * Validates and resolves Dora session artifact paths, then reads, saves or installs artifacts
 * through the agent core bridge. Public entry points first build an access DTO from a trimmed
 * session ID and a path normalized to the outputs or uploads virtual root, rejecting NUL
 * characters and ".." segments. The overloads that take a user then require the session service to
 * return the session for that user. Share access instead checks snapshot visibility and the
 * snapshot's artifact whitelist or uploaded-file paths. Extension checks run only after the access
 * checks: text preview, editable text under outputs only, and skill archives under outputs only.
 */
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
import com.solberix.plugin.dora.agent.service.share.ShareAccessGuard;
import com.solberix.plugin.dora.agent.service.share.ShareVisitor;
import com.solberix.plugin.dora.auth.service.DoraShareConfigService;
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
 * 会话产物读取服务实现。
 *
 * 负责校验 Dora 会话产物访问范围。
 */
@AutoBind
public class FineAgentArtifactService implements AgentArtifactService {
    /**
     * Virtual roots that every accepted artifact path must start with. Both end in a slash, so the
     * bare directory without a slash fails the prefix check, and the directory itself fails the
     * non-empty relative-path check.
     */
    private static final String OUTPUTS_VIRTUAL_PREFIX = "/mnt/user-data/outputs/";
    private static final String UPLOADS_VIRTUAL_PREFIX = "/mnt/user-data/uploads/";
    /**
     * Lowercase extensions that getArtifactContent will decode and return as UTF-8 text; they are
     * matched against the lowercased result of getArtifactExtension.
     */
    private static final Set<String> TEXT_PREVIEW_EXTENSION_SET = new HashSet<>(Arrays.asList(
            "css", "csv", "html", "js", "json", "jsx", "less", "log", "md", "markdown",
            "py", "sql", "svg", "text", "ts", "tsx", "txt", "xml", "yaml", "yml"
    ));
    /**
     * The only extensions saveArtifactContent accepts; other text types from the preview set are
     * rejected before any bridge call.
     */
    private static final Set<String> EDITABLE_TEXT_EXTENSION_SET = new HashSet<>(Arrays.asList(
            "csv", "md", "markdown"
    ));

    /**
     * Collaborators are looked up from ConversationContext once, when the instance is constructed.
     */
    private final DoraSessionService sessionService = ConversationContext.getBean(DoraSessionService.class);
    private final AgentCoreBridgeConnector bridgeConnector = ConversationContext.getBean(AgentCoreBridgeConnector.class);
    private final DoraShareSnapshotRepo shareSnapshotRepo = ConversationContext.getBean(DoraShareSnapshotRepo.class);
    private final DoraShareSnapshotService shareSnapshotService = ConversationContext.getBean(DoraShareSnapshotService.class);
    private final DoraShareConfigService shareConfigService = ConversationContext.getBean(DoraShareConfigService.class);

    @Override
    public AgentArtifactContentDTO getArtifactContent(String sessionId, String path, UserAuthority userAuthority) {
        // The session authorization check happens in this step; the DTO overload below only
        // re-validates the session ID and path.
        AgentArtifactAccessDTO accessDTO = prepareArtifactAccess(sessionId, path, userAuthority);
        return getArtifactContent(accessDTO, resolveUserId(userAuthority));
    }

    @Override
    public AgentArtifactContentDTO getArtifactContent(AgentArtifactAccessDTO accessDTO, String userId) {
        // Rebuilds the DTO from re-validated values, so a caller-built DTO with an untrimmed ID is
        // normalized and one with an unsafe path is rejected before use.
        accessDTO = requireArtifactAccess(accessDTO);
        // Runs on the normalized path, e.g. '/mnt/user-data/outputs/data.JSON' yields 'json' and
        // passes, while an '.xlsx' path is rejected here.
        ensureTextPreviewArtifact(accessDTO.getPath());
        FineLoggerFactory.getLogger().info("Get artifact content, sessionId={}, path={}, userId={}",
                accessDTO.getSessionId(), accessDTO.getPath(), userId);

        AgentCoreBridgeArtifact artifact = bridgeConnector.getArtifactPreview(accessDTO.getSessionId(), accessDTO.getPath(), userId);

        AgentArtifactContentDTO dto = new AgentArtifactContentDTO();
        // A null body from the bridge becomes an empty string, and the bytes are decoded as UTF-8
        // whatever content type the bridge reports.
        byte[] content = artifact.getContent() == null ? new byte[0] : artifact.getContent();
        dto.setContent(new String(content, StandardCharsets.UTF_8));
        dto.setContentType(artifact.getContentType());
        dto.setFileName(artifact.getFileName());
        return dto;
    }

    @Override
    public AgentArtifactContentDTO saveArtifactContent(String sessionId, String path, String content,
                                                       String contentType, UserAuthority userAuthority) {
        AgentArtifactAccessDTO accessDTO = prepareArtifactAccess(sessionId, path, userAuthority);
        // The type check follows the session check, so an unauthorized caller gets the session
        // error before any file-type error.
        ensureEditableTextArtifact(accessDTO.getPath());
        FineLoggerFactory.getLogger().info("Save artifact content, sessionId={}, path={}, userId={}",
                accessDTO.getSessionId(), accessDTO.getPath(),
                userAuthority == null ? null : userAuthority.getUserId());
        // Null content is sent as an empty string and a blank content type as null.
        return bridgeConnector.saveArtifactContent(
                accessDTO.getSessionId(),
                accessDTO.getPath(),
                StringUtils.defaultString(content),
                StringUtils.trimToNull(contentType),
                resolveUserId(userAuthority)
        );
    }


    @Override
    public AgentArtifactAccessDTO prepareArtifactAccess(String sessionId, String path, UserAuthority userAuthority) {
        // Session ID and path are validated before the session lookup, so malformed input fails
        // without calling the session service.
        AgentArtifactAccessDTO accessDTO = prepareArtifactAccess(sessionId, path);
        requireAuthorizedSession(accessDTO.getSessionId(), userAuthority);
        return accessDTO;
    }

    @Override
    public AgentArtifactAccessDTO prepareArtifactAccess(String sessionId, String path) {
        String validSessionId = requireSessionId(sessionId);
        String normalizedPath = normalizeAndValidateArtifactPath(path);

        return buildArtifactAccess(validSessionId, normalizedPath);
    }

    @Override
    public AgentArtifactContentDTO getShareArtifactContent(String shareId, String path, ShareVisitor visitor) {
        AgentArtifactAccessDTO accessDTO = prepareShareArtifactAccess(shareId, path, visitor);
        return getArtifactContent(accessDTO, null);
    }

    @Override
    public AgentArtifactAccessDTO prepareShareArtifactAccess(String shareId, String path, ShareVisitor visitor) {
        if (shareId == null || shareId.trim().isEmpty()) {
            throw new IllegalArgumentException("shareId cannot be empty");
        }
        String normalizedPath = normalizeAndValidateArtifactPath(path);
        // The trimmed ID is used for the lookup and the whitelist, while error messages report the
        // value as passed in.
        DoraShareSnapshotEntity snapshot = shareSnapshotRepo.findById(shareId.trim());
        if (snapshot == null) {
            throw new IllegalArgumentException("Share snapshot not found: " + shareId);
        }
        // Visibility depends on the snapshot, the visitor and whether public sharing is currently
        // enabled in the share config.
        ShareAccessGuard.requireVisible(snapshot, visitor, shareConfigService.isPublicShareEnabled());
        String sessionId = snapshot.getSessionId();
        if (StringUtils.isBlank(sessionId)) {
            throw new IllegalArgumentException("Share snapshot has no session: " + shareId);
        }
        Set<String> allowedPaths = shareSnapshotService.getShareArtifactWhitelist(shareId.trim());
        if (!allowedPaths.contains(normalizedPath) && !shareSnapshotService.isShareUploadedFilePath(shareId.trim(), normalizedPath)) {
            throw new IllegalArgumentException("artifact is not shared by this snapshot: " + normalizedPath);
        }
        // Uses the overload without a user check, so share access rests on the guard and path
        // checks above rather than on the visitor owning the session.
        return prepareArtifactAccess(sessionId, normalizedPath);
    }

    @Override
    public JSONObject installSkill(String sessionId, String path, String creatorId, boolean overwrite,
                                   UserAuthority userAuthority) {
        AgentArtifactAccessDTO accessDTO = prepareArtifactAccess(sessionId, path, userAuthority);
        ensureGeneratedSkillArchiveArtifact(accessDTO.getPath());
        // A blank or missing creatorId falls back to the current user's ID; the trimmed user ID is
        // also sent separately as the acting user.
        String resolvedCreatorId = creatorId == null || creatorId.trim().isEmpty()
                ? userAuthority.getUserId()
                : creatorId.trim();
        return bridgeConnector.installSkill(
                accessDTO.getSessionId(),
                accessDTO.getPath(),
                resolvedCreatorId,
                overwrite,
                resolveUserId(userAuthority)
        );
    }

    /**
     * Blank IDs collapse to null, so the bridge receives either a trimmed ID or null.
     */
    private String resolveUserId(UserAuthority userAuthority) {
        if (userAuthority == null || userAuthority.getUserId() == null || userAuthority.getUserId().trim().isEmpty()) {
            return null;
        }
        return userAuthority.getUserId().trim();
    }

    private AgentArtifactAccessDTO requireArtifactAccess(AgentArtifactAccessDTO accessDTO) {
        if (accessDTO == null) {
            throw new IllegalArgumentException("artifact access cannot be empty");
        }
        String validSessionId = requireSessionId(accessDTO.getSessionId());
        String normalizedPath = normalizeAndValidateArtifactPath(accessDTO.getPath());
        return buildArtifactAccess(validSessionId, normalizedPath);
    }

    private AgentArtifactAccessDTO buildArtifactAccess(String sessionId, String path) {
        AgentArtifactAccessDTO dto = new AgentArtifactAccessDTO();
        dto.setSessionId(sessionId);
        dto.setPath(path);
        return dto;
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

    /**
     * Trimming happens before normalization, so leading or trailing spaces never reach the prefix
     * checks.
     */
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
                // Decoding happens before isSafeArtifactPath, so an encoded segment such as
                // '%2E%2E' is turned into '..' and then rejected by the segment check.
                return decodePath(parsedUrl.getPath());
            } catch (Exception e) {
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
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Re-checks the prefix because a decoded file URL may point anywhere. For example,
     * '/mnt/user-data/outputs/a/../b.md' splits into 'a', '..' and 'b.md' and is rejected, while
     * '/mnt/user-data/uploads/' has an empty relative part and is rejected too.
     */
    private boolean isSafeArtifactPath(String path) {
        String validPrefix = resolveValidVirtualPrefix(path);
        if (validPrefix == null) {
            return false;
        }
        // Rejects any path containing a NUL character.
        if (path.indexOf(0) >= 0) {
            return false;
        }
        String relativePath = path.substring(validPrefix.length());
        if (relativePath.trim().isEmpty()) {
            return false;
        }
        // Only an exact '..' segment is refused; '.', the empty segments produced by doubled
        // slashes, and names such as '..x' all pass.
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

    private void ensureEditableTextArtifact(String path) {
        // Editing is limited to generated outputs; uploaded files under the uploads root are
        // refused even when their extension is editable.
        if (!path.startsWith(OUTPUTS_VIRTUAL_PREFIX)) {
            throw new IllegalArgumentException("artifact save is only supported for generated outputs");
        }
        // Refuses paths that address a file inside an archive, such as
        // '/mnt/user-data/outputs/x.zip/notes.md', whose own 'md' extension would otherwise pass.
        if (isArchiveMemberPath(path)) {
            throw new IllegalArgumentException("artifact save does not support archive member paths");
        }
        String extension = getArtifactExtension(path);
        if (!EDITABLE_TEXT_EXTENSION_SET.contains(extension)) {
            throw new IllegalArgumentException("artifact save is not supported for this file type");
        }
    }

    private void ensureSkillArchiveArtifact(String path) {
        String extension = getArtifactExtension(path);
        if (!("zip".equals(extension) || "skill".equals(extension))) {
            throw new IllegalArgumentException("artifact is not a skill archive");
        }
    }

    /**
     * The outputs-root check runs before the extension check, so a '.zip' under uploads fails with
     * the 'not a generated skill archive' message.
     */
    private void ensureGeneratedSkillArchiveArtifact(String path) {
        if (!path.startsWith(OUTPUTS_VIRTUAL_PREFIX)) {
            throw new IllegalArgumentException("artifact is not a generated skill archive");
        }
        ensureSkillArchiveArtifact(path);
    }

    /**
     * Searches the whole path, not only its last segment: 'report.MD' gives 'md', a trailing dot
     * gives '', and 'dir.v2/file' gives 'v2/file', which matches none of the extension sets.
     */
    private String getArtifactExtension(String path) {
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex < 0 || dotIndex >= path.length() - 1) {
            return "";
        }
        return path.substring(dotIndex + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * The match ignores case; any segment ending in '.skill' or '.zip' that is followed by more
     * path counts as an archive member.
     */
    private boolean isArchiveMemberPath(String path) {
        String normalizedPath = path.toLowerCase(Locale.ROOT);
        return normalizedPath.contains(".skill/") || normalizedPath.contains(".zip/");
    }
}
