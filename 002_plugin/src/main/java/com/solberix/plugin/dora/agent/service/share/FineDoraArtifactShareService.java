/*
 * Creates share records for artifacts under the outputs directory and serves them to share
 * visitors. Creation validates ids and visibility and has AgentArtifactService resolve the path
 * for the calling user. It keeps only paths under OUTPUTS_VIRTUAL_PREFIX and saves an entity with
 * the derived name, extension and content type, returning just the new share id. Every read goes
 * through requireVisibleArtifactShare and then preparePersistedArtifactAccess, so the visibility
 * check and path resolution run again on each request. The repository, artifact service and share
 * config service are fixed at construction and shared by all methods.
 */
package com.solberix.plugin.dora.agent.service.share;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.entity.share.DoraArtifactShareEntity;
import com.solberix.plugin.dora.agent.repository.DoraArtifactShareRepo;
import com.solberix.plugin.dora.agent.service.artifact.AgentArtifactService;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactAccessDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactContentDTO;
import com.solberix.plugin.dora.agent.service.dto.ArtifactShareDTO;
import com.solberix.plugin.dora.agent.service.dto.ArtifactShareDetailDTO;
import com.solberix.plugin.dora.agent.service.dto.ArtifactSharePreviewDTO;
import com.solberix.plugin.dora.auth.service.DoraShareConfigService;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@AutoBind
public class FineDoraArtifactShareService implements DoraArtifactShareService {
    // artifact 分享只开放 AI 输出目录，不把上传目录或模型可访问目录误纳入分享范围。
    private static final String OUTPUTS_VIRTUAL_PREFIX = "/mnt/user-data/outputs/";

    /**
     * Lower-case raster image extensions. svg is kept out of this set and is handled by separate
     * branches in resolvePreviewMode and resolveContentType.
     */
    private static final Set<String> IMAGE_EXTENSION_SET = new HashSet<String>(Arrays.asList(
            "apng",
            "bmp",
            "gif",
            "jpg",
            "jpeg",
            "png",
            "webp"
    ));

    private final DoraArtifactShareRepo artifactShareRepo;
    private final AgentArtifactService artifactService;
    private final DoraShareConfigService shareConfigService;

    /**
     * Pulls all three collaborators from ConversationContext and delegates to the package-private
     * constructor. That constructor takes them directly, so they can also be supplied without the
     * context.
     */
    public FineDoraArtifactShareService() {
        this(ConversationContext.getBean(DoraArtifactShareRepo.class),
                ConversationContext.getBean(AgentArtifactService.class),
                ConversationContext.getBean(DoraShareConfigService.class));
    }

    FineDoraArtifactShareService(DoraArtifactShareRepo artifactShareRepo,
                                 AgentArtifactService artifactService,
                                 DoraShareConfigService shareConfigService) {
        this.artifactShareRepo = artifactShareRepo;
        this.artifactService = artifactService;
        this.shareConfigService = shareConfigService;
    }

    /**
     * Checks run before any write. Blank ids, and a public visibility that the global switch
     * forbids, fail before the artifact service is called. A missing user id fails before save.
     * The stored session id is the one returned by prepareArtifactAccess, not the caller's
     * argument.
     */
    @Override
    public ArtifactShareDTO createArtifactShare(String agentId,
                                                String sessionId,
                                                String artifactPath,
                                                String fileName,
                                                String visibility,
                                                UserAuthority userAuthority) {
        String validAgentId = requireNonBlank(agentId, "agentId");
        String validSessionId = requireNonBlank(sessionId, "sessionId");
        ShareVisibility targetVisibility = ShareVisibility.fromCode(visibility);
        requirePublicShareEnabled(targetVisibility);
        AgentArtifactAccessDTO accessDTO =
                artifactService.prepareArtifactAccess(validSessionId, artifactPath, userAuthority);
        String normalizedPath = requireGeneratedOutputPath(accessDTO.getPath());
        // A random UUID with its hyphens removed, which gives a 32-character hex id.
        String shareId = UUID.randomUUID().toString().replace("-", "");
        // The last path segment wins over the caller's fileName. For
        // /mnt/user-data/outputs/report.HTML the stored name is report.HTML, and
        // getArtifactExtension then gives the extension html.
        String resolvedFileName = resolveFileName(normalizedPath, fileName);
        String extension = getArtifactExtension(resolvedFileName);
        long now = System.currentTimeMillis();

        DoraArtifactShareEntity entity = new DoraArtifactShareEntity();
        // 分享 entity 只保存描述和访问索引，最终下载/预览仍由准入后的 path 现场解析资源。
        entity.setId(shareId);
        entity.setAgentId(validAgentId);
        entity.setSessionId(accessDTO.getSessionId());
        entity.setArtifactPath(normalizedPath);
        entity.setFileName(resolvedFileName);
        entity.setExtension(extension);
        // The content type is derived once here and stored, and getArtifactShareDetail prefers
        // this stored value over deriving it again.
        entity.setContentType(resolveContentType(extension));
        entity.setUserId(resolveUserId(userAuthority));
        entity.setUserName(resolveUserName(userAuthority));
        entity.setVisibility(targetVisibility.getCode());
        entity.setCreatedAt(now);
        entity.setUpdatedAt(now);
        artifactShareRepo.save(entity);

        FineLoggerFactory.getLogger()
                .info("Artifact share created, shareId={}, sessionId={}, path={}",
                        shareId, entity.getSessionId(), entity.getArtifactPath());
        // Only the share id is returned, and details are read later through the visitor methods.
        return buildShareDTO(shareId);
    }

    /**
     * Only the creator may change visibility: the caller's trimmed user id must equal the stored
     * one, which was also trimmed at creation. A switch to public is checked against the current
     * global setting, and only visibility and updatedAt are written.
     */
    @Override
    public ArtifactShareDTO updateArtifactShareConfig(String shareId,
                                                      String visibility,
                                                      UserAuthority userAuthority) {
        DoraArtifactShareEntity entity = requireArtifactShare(shareId);
        String userId = resolveUserId(userAuthority);
        if (!StringUtils.equals(entity.getUserId(), userId)) {
            throw new IllegalArgumentException("Only the creator can update artifact share config: " + shareId);
        }
        ShareVisibility targetVisibility = ShareVisibility.fromCode(visibility);
        requirePublicShareEnabled(targetVisibility);
        entity.setVisibility(targetVisibility.getCode());
        entity.setUpdatedAt(System.currentTimeMillis());
        artifactShareRepo.update(entity);
        return buildShareDTO(entity.getId());
    }

    /**
     * Builds the visitor view from the stored record plus a fresh path resolution. The file name
     * comes from the resolved path and falls back to the stored name. Extension and content type
     * prefer the stored values and are derived from the path only when those are blank.
     */
    @Override
    public ArtifactShareDetailDTO getArtifactShareDetail(String shareId, ShareVisitor visitor) {
        DoraArtifactShareEntity entity = requireVisibleArtifactShare(shareId, visitor);
        AgentArtifactAccessDTO accessDTO = preparePersistedArtifactAccess(entity);
        String normalizedPath = accessDTO.getPath();
        String extension = resolveExtension(entity.getExtension(), normalizedPath);

        ArtifactShareDetailDTO detailDTO = new ArtifactShareDetailDTO();
        detailDTO.setShareId(entity.getId());
        detailDTO.setAgentId(entity.getAgentId());
        detailDTO.setFileName(resolveFileName(normalizedPath, entity.getFileName()));
        detailDTO.setExtension(extension);
        detailDTO.setContentType(resolveContentType(StringUtils.defaultString(entity.getContentType()), extension));
        detailDTO.setVisibility(ShareVisibility.fromCode(entity.getVisibility()).getCode());
        detailDTO.setUserName(entity.getUserName());
        detailDTO.setCreatedAt(entity.getCreatedAt());
        detailDTO.setPreview(buildPreview(entity.getId(), extension));
        return detailDTO;
    }

    /**
     * Goes through prepareArtifactShareAccess, so the visibility check and the outputs-prefix
     * check also apply to content reads.
     */
    @Override
    public AgentArtifactContentDTO getArtifactShareContent(String shareId, ShareVisitor visitor) {
        AgentArtifactAccessDTO accessDTO = prepareArtifactShareAccess(shareId, visitor);
        return artifactService.getArtifactContent(accessDTO, null);
    }

    @Override
    public AgentArtifactAccessDTO prepareArtifactShareAccess(String shareId, ShareVisitor visitor) {
        DoraArtifactShareEntity entity = requireVisibleArtifactShare(shareId, visitor);
        return preparePersistedArtifactAccess(entity);
    }

    /**
     * The public-share switch is read on every call and handed to ShareAccessGuard. The guard's
     * decision therefore uses the setting at read time, not the setting in force when the share
     * was created.
     */
    private DoraArtifactShareEntity requireVisibleArtifactShare(String shareId, ShareVisitor visitor) {
        DoraArtifactShareEntity entity = requireArtifactShare(shareId);
        ShareAccessGuard.requireVisible(entity.getId(), entity.getVisibility(), visitor,
                shareConfigService.isPublicShareEnabled());
        return entity;
    }

    /**
     * A blank id fails before the repository is queried. The trimmed id is used for the lookup,
     * and a null result becomes an IllegalArgumentException.
     */
    private DoraArtifactShareEntity requireArtifactShare(String shareId) {
        String validShareId = requireNonBlank(shareId, "shareId");
        DoraArtifactShareEntity entity = artifactShareRepo.findById(validShareId);
        if (entity == null) {
            throw new IllegalArgumentException("Artifact share not found: " + validShareId);
        }
        return entity;
    }

    private ArtifactShareDTO buildShareDTO(String shareId) {
        ArtifactShareDTO dto = new ArtifactShareDTO();
        dto.setShareId(shareId);
        return dto;
    }

    /**
     * Both URLs carry only the share id, never the artifact path.
     */
    private ArtifactSharePreviewDTO buildPreview(String shareId, String extension) {
        ArtifactSharePreviewDTO previewDTO = new ArtifactSharePreviewDTO();
        previewDTO.setMode(resolvePreviewMode(extension));
        previewDTO.setContentUrl("/ai/agent/share/artifact/content?shareId=" + shareId);
        previewDTO.setDownloadUrl("/ai/agent/share/artifact/download?shareId=" + shareId);
        return previewDTO;
    }

    /**
     * Resolves the stored path with the two-argument prepareArtifactAccess, which takes no user
     * authority. It then checks the outputs prefix again on the resolved path, so a path that
     * resolves outside outputs is refused at read time as well.
     */
    private AgentArtifactAccessDTO preparePersistedArtifactAccess(DoraArtifactShareEntity entity) {
        String sessionId = requireNonBlank(entity.getSessionId(), "sessionId");
        AgentArtifactAccessDTO accessDTO = artifactService.prepareArtifactAccess(sessionId, entity.getArtifactPath());
        requireGeneratedOutputPath(accessDTO.getPath());
        return accessDTO;
    }

    /**
     * A plain prefix test that includes the trailing slash. /mnt/user-data/outputs/a.csv passes,
     * while /mnt/user-data/outputs on its own and /mnt/user-data/uploads/a.csv fail. A passing
     * path is returned unchanged.
     */
    private String requireGeneratedOutputPath(String path) {
        // artifact 分享只支持 outputs 目录下的产物。
        if (!StringUtils.isBlank(path) && path.startsWith(OUTPUTS_VIRTUAL_PREFIX)) {
            return path;
        }
        throw new IllegalArgumentException("artifact share only supports generated outputs");
    }

    /**
     * Falls back to the caller's name only when the path has no final segment. A trimmed name that
     * is blank, or that contains / or \, becomes artifact; for example, a/b.txt gives artifact.
     */
    private String resolveFileName(String artifactPath, String fileName) {
        String pathFileName = extractPathFileName(artifactPath);
        if (StringUtils.isNotBlank(pathFileName)) {
            return pathFileName;
        }
        String normalizedFileName = fileName == null ? "" : fileName.trim();
        if (normalizedFileName.contains("/") || normalizedFileName.contains("\\")) {
            return "artifact";
        }
        return StringUtils.isBlank(normalizedFileName) ? "artifact" : normalizedFileName;
    }

    /**
     * Returns the text after the last '/', or null when the value is blank, has no '/', or ends
     * with '/'.
     */
    private String extractPathFileName(String path) {
        if (StringUtils.isBlank(path)) {
            return null;
        }
        int slashIndex = path.lastIndexOf('/');
        if (slashIndex >= 0 && slashIndex < path.length() - 1) {
            return path.substring(slashIndex + 1);
        }
        return null;
    }

    /**
     * A stored extension is trimmed and lower-cased. Only a blank one falls back to the last dot
     * of the resolved path.
     */
    private String resolveExtension(String savedExtension, String artifactPath) {
        if (StringUtils.isNotBlank(savedExtension)) {
            return savedExtension.trim().toLowerCase();
        }
        return getArtifactExtension(artifactPath);
    }

    /**
     * Takes everything after the last dot and lower-cases it. archive.tar.gz gives gz, and a value
     * with no dot, or one ending in a dot, gives an empty string.
     */
    private String getArtifactExtension(String value) {
        if (StringUtils.isBlank(value)) {
            return "";
        }
        int dotIndex = value.lastIndexOf('.');
        if (dotIndex >= 0 && dotIndex < value.length() - 1) {
            return value.substring(dotIndex + 1).toLowerCase();
        }
        return "";
    }

    /**
     * Branch order decides overlaps. html, md and markdown match before the text list that also
     * contains them. svg is in that list too, so svg previews as text even though its content type
     * is image/svg+xml. An empty or unknown extension falls through to download.
     */
    private String resolvePreviewMode(String extension) {
        if ("html".equals(extension)) {
            return "html";
        }
        if ("md".equals(extension) || "markdown".equals(extension)) {
            return "markdown";
        }
        if (isTextPreviewExtension(extension)) {
            return "text";
        }
        if (IMAGE_EXTENSION_SET.contains(extension) || "svg".equals(extension)) {
            return "image";
        }
        if ("pdf".equals(extension)) {
            return "pdf";
        }
        if ("ppt".equals(extension) || "pptx".equals(extension)) {
            return "ppt";
        }
        if ("doc".equals(extension) || "docx".equals(extension)) {
            return "document";
        }
        if ("xls".equals(extension) || "xlsx".equals(extension)) {
            return "spreadsheet";
        }
        return "download";
    }

    /**
     * Used at creation, where there is no saved content type yet.
     */
    private String resolveContentType(String extension) {
        return resolveContentType(null, extension);
    }

    /**
     * A saved type wins; otherwise the first matching branch decides. csv gets text/csv before the
     * generic text list, and svg is matched before the image set. jpg maps to image/jpeg, png to
     * image/png, and yml falls to text/plain.
     */
    private String resolveContentType(String savedContentType, String extension) {
        if (StringUtils.isNotBlank(savedContentType)) {
            return savedContentType.trim();
        }
        if ("html".equals(extension)) {
            return "text/html";
        }
        if ("md".equals(extension) || "markdown".equals(extension)) {
            return "text/markdown";
        }
        if ("csv".equals(extension)) {
            return "text/csv";
        }
        if ("json".equals(extension)) {
            return "application/json";
        }
        if ("pdf".equals(extension)) {
            return "application/pdf";
        }
        if ("svg".equals(extension)) {
            return "image/svg+xml";
        }
        if (IMAGE_EXTENSION_SET.contains(extension)) {
            return "image/" + ("jpg".equals(extension) ? "jpeg" : extension);
        }
        if (isTextPreviewExtension(extension)) {
            return "text/plain";
        }
        return "application/octet-stream";
    }

    /**
     * Matches exact lower-case strings only, so TXT would not match. The callers here pass
     * extensions that are already lower-cased.
     */
    private boolean isTextPreviewExtension(String extension) {
        return "css".equals(extension)
                || "csv".equals(extension)
                || "html".equals(extension)
                || "js".equals(extension)
                || "json".equals(extension)
                || "jsx".equals(extension)
                || "less".equals(extension)
                || "log".equals(extension)
                || "md".equals(extension)
                || "markdown".equals(extension)
                || "py".equals(extension)
                || "sql".equals(extension)
                || "svg".equals(extension)
                || "text".equals(extension)
                || "ts".equals(extension)
                || "tsx".equals(extension)
                || "txt".equals(extension)
                || "xml".equals(extension)
                || "yaml".equals(extension)
                || "yml".equals(extension);
    }

    /**
     * Only a target for which isPublic is true needs the global switch. Other visibilities are
     * accepted whatever the switch says.
     */
    private void requirePublicShareEnabled(ShareVisibility visibility) {
        if (visibility.isPublic() && !shareConfigService.isPublicShareEnabled()) {
            throw new SharePublicDisabledException();
        }
    }

    /**
     * Returns the trimmed value, so ids are stored and looked up without surrounding spaces.
     */
    private String requireNonBlank(String value, String name) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(name + " cannot be empty");
        }
        return value.trim();
    }

    /**
     * A user id is required and is trimmed; a null authority or a blank id throws. resolveUserName
     * returns null in the same case, so the creator name is optional.
     */
    private String resolveUserId(UserAuthority userAuthority) {
        if (userAuthority != null && !StringUtils.isBlank(userAuthority.getUserId())) {
            return userAuthority.getUserId().trim();
        }
        throw new IllegalArgumentException("userId cannot be empty");
    }

    private String resolveUserName(UserAuthority userAuthority) {
        if (userAuthority != null && !StringUtils.isBlank(userAuthority.getUserName())) {
            return userAuthority.getUserName().trim();
        }
        return null;
    }
}
