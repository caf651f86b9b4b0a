/*
 * Creates, reconfigures and serves shares of resource library files. A create call validates the
 * file id and the requested visibility, loads the file through the caller's authority, and stores
 * a share record under a new random id. Only the share's creator may later change its visibility.
 * Reads by share id first check the stored visibility against the visitor and the current
 * public-share switch, then load the persisted file by the file id kept in the record. The
 * public-share switch is read both when public visibility is requested and on every read-time
 * visibility check.
 */
package com.solberix.plugin.dora.agent.service.share;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.entity.share.DoraLibFileShareEntity;
import com.solberix.plugin.dora.agent.repository.DoraLibFileShareRepo;
import com.solberix.plugin.dora.agent.service.dto.ArtifactShareDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryFileDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryFileShareDetailDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryPreviewDTO;
import com.solberix.plugin.dora.agent.service.library.ResourceLibraryService;
import com.solberix.plugin.dora.auth.service.DoraShareConfigService;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.UUID;

/**
 * 资源库文件分享服务默认实现。
 */
@AutoBind
public class FineDoraLibraryFileShareService implements DoraLibraryFileShareService {

    /**
     * The share id is appended as-is to build share-scoped links. For example, id "ab12" gives
     * "/ai/agent/share/library/file/preview?shareId=ab12".
     */
    private static final String PREVIEW_URL_PREFIX = "/ai/agent/share/library/file/preview?shareId=";
    private static final String DOWNLOAD_URL_PREFIX = "/ai/agent/share/library/file/download?shareId=";

    private final DoraLibFileShareRepo shareRepo;
    private final ResourceLibraryService resourceLibraryService;
    private final DoraShareConfigService shareConfigService;

    /**
     * Used by the framework: it pulls the three collaborators from the conversation context, while
     * the package-private constructor lets them be passed in directly.
     */
    public FineDoraLibraryFileShareService() {
        this(
                ConversationContext.getBean(DoraLibFileShareRepo.class),
                ConversationContext.getBean(ResourceLibraryService.class),
                ConversationContext.getBean(DoraShareConfigService.class)
        );
    }

    FineDoraLibraryFileShareService(DoraLibFileShareRepo shareRepo,
                                    ResourceLibraryService resourceLibraryService,
                                    DoraShareConfigService shareConfigService) {
        this.shareRepo = shareRepo;
        this.resourceLibraryService = resourceLibraryService;
        this.shareConfigService = shareConfigService;
    }

    @Override
    public ArtifactShareDTO createLibraryFileShare(String fileId, String visibility, UserAuthority userAuthority) {
        String validFileId = requireNonBlank(fileId, "fileId");
        ShareVisibility targetVisibility = ShareVisibility.fromCode(visibility);
        requirePublicShareEnabled(targetVisibility);
        ResourceLibraryFileDTO fileDTO = resourceLibraryService.getFile(validFileId, userAuthority);
        String creatorId = requireUserId(userAuthority);
        // A UUID string without hyphens is 32 lowercase hex characters. This id is both the record
        // key and the value put into the preview and download links.
        String shareId = UUID.randomUUID().toString().replace("-", "");
        long now = System.currentTimeMillis();

        DoraLibFileShareEntity entity = new DoraLibFileShareEntity();
        entity.setId(shareId);
        entity.setFileId(fileDTO.getFileId());
        // The caller is recorded as both owner and creator. Only the creator id is checked when
        // the share is updated.
        entity.setOwnerId(creatorId);
        entity.setFileName(fileDTO.getName());
        entity.setExtension(fileDTO.getExtension());
        entity.setContentType(fileDTO.getContentType());
        entity.setCreatorId(creatorId);
        entity.setCreatorName(resolveUserName(userAuthority));
        entity.setVisibility(targetVisibility.getCode());
        // Created and updated times start equal. Only updateLibraryFileShareConfig advances the
        // update time.
        entity.setCreatedAt(now);
        entity.setUpdatedAt(now);

        shareRepo.save(entity);
        FineLoggerFactory.getLogger().info(
                "Resource library file share created, shareId={}, fileId={}",
                shareId,
                fileDTO.getFileId()
        );
        return buildShareDTO(shareId);
    }

    @Override
    public ArtifactShareDTO updateLibraryFileShareConfig(String shareId, String visibility, UserAuthority userAuthority) {
        DoraLibFileShareEntity entity = requireShare(shareId);
        String userId = requireUserId(userAuthority);
        // The stored creator id is compared with the trimmed caller id. A share whose creator id
        // is null can't be updated by anyone.
        if (!StringUtils.equals(entity.getCreatorId(), userId)) {
            throw new IllegalArgumentException("Only the creator can update resource library file share config: " + shareId);
        }
        ShareVisibility targetVisibility = ShareVisibility.fromCode(visibility);
        // Checked after the creator check. Switching back to platform visibility is always
        // allowed, even while public sharing is off.
        requirePublicShareEnabled(targetVisibility);
        entity.setVisibility(targetVisibility.getCode());
        entity.setUpdatedAt(System.currentTimeMillis());
        shareRepo.update(entity);
        return buildShareDTO(entity.getId());
    }

    @Override
    public ResourceLibraryFileShareDetailDTO getLibraryFileShareDetail(String shareId, ShareVisitor visitor) {
        // The file is loaded without the visitor's authority; access rests only on the share's
        // visibility check. The file's links are then pointed at the share endpoints.
        DoraLibFileShareEntity entity = requireVisibleShare(shareId, visitor);
        ResourceLibraryFileDTO fileDTO = resourceLibraryService.getPersistedFile(entity.getFileId());
        fillSharePreviewUrls(entity.getId(), fileDTO);

        ResourceLibraryFileShareDetailDTO detailDTO = new ResourceLibraryFileShareDetailDTO();
        detailDTO.setShareId(entity.getId());
        // The stored code is passed through fromCode, so a blank or unrecognised stored value is
        // reported as "platform".
        detailDTO.setVisibility(ShareVisibility.fromCode(entity.getVisibility()).getCode());
        detailDTO.setUserName(entity.getCreatorName());
        detailDTO.setCreatedAt(entity.getCreatedAt());
        detailDTO.setFile(fileDTO);
        return detailDTO;
    }

    @Override
    public ResourceLibraryFileDTO getVisibleLibraryFile(String shareId, ShareVisitor visitor) {
        // Unlike getLibraryFileShareDetail, this returns the file without rewriting its download
        // or preview links.
        DoraLibFileShareEntity entity = requireVisibleShare(shareId, visitor);
        return resourceLibraryService.getPersistedFile(entity.getFileId());
    }

    private DoraLibFileShareEntity requireVisibleShare(String shareId, ShareVisitor visitor) {
        DoraLibFileShareEntity entity = requireShare(shareId);
        // Uses the current switch value, so a public share created while public sharing was on
        // needs an agent-authorized visitor once the switch is turned off.
        ShareAccessGuard.requireVisible(entity.getId(), entity.getVisibility(), visitor, shareConfigService.isPublicShareEnabled());
        return entity;
    }

    private DoraLibFileShareEntity requireShare(String shareId) {
        // The trimmed id is used both for the lookup and in the not-found message.
        String validShareId = requireNonBlank(shareId, "shareId");
        DoraLibFileShareEntity entity = shareRepo.findById(validShareId);
        if (entity == null) {
            throw new IllegalArgumentException("Resource library file share not found: " + validShareId);
        }
        return entity;
    }

    private ArtifactShareDTO buildShareDTO(String shareId) {
        ArtifactShareDTO dto = new ArtifactShareDTO();
        dto.setShareId(shareId);
        return dto;
    }

    private void fillSharePreviewUrls(String shareId, ResourceLibraryFileDTO fileDTO) {
        fileDTO.setDownloadUrl(DOWNLOAD_URL_PREFIX + shareId);
        ResourceLibraryPreviewDTO previewDTO = fileDTO.getPreview();
        // A file may have no preview. In that case only the download link is replaced.
        if (previewDTO != null) {
            previewDTO.setUrl(PREVIEW_URL_PREFIX + shareId);
        }
    }

    private void requirePublicShareEnabled(ShareVisibility visibility) {
        // Only public visibility depends on the switch; platform visibility is never refused here.
        if (visibility.isPublic() && !shareConfigService.isPublicShareEnabled()) {
            throw new SharePublicDisabledException();
        }
    }

    private String requireNonBlank(String value, String name) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(name + " cannot be empty");
        }
        // Callers get the trimmed value, so surrounding spaces never reach the repository.
        return value.trim();
    }

    private String requireUserId(UserAuthority userAuthority) {
        if (userAuthority == null || StringUtils.isBlank(userAuthority.getUserId())) {
            throw new IllegalArgumentException("userId cannot be empty");
        }
        return userAuthority.getUserId().trim();
    }

    private String resolveUserName(UserAuthority userAuthority) {
        // The user name is optional. A missing or blank name is stored as null rather than causing
        // an error.
        if (userAuthority == null || StringUtils.isBlank(userAuthority.getUserName())) {
            return null;
        }
        return userAuthority.getUserName().trim();
    }
}
