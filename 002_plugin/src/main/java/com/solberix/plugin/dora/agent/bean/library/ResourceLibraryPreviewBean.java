/*
 * Copies the ten fields of a library file preview row into a bean and back, unchanged and with
 * nulls kept. fromEntity and toEntity each return null for null input. fileId and fileRevision
 * together tie a preview to one revision of one file.
 */
package com.solberix.plugin.dora.agent.bean.library;

import com.solberix.plugin.dora.agent.entity.library.ResourceLibraryPreviewEntity;
import lombok.Data;

/**
 * A rendered preview of one revision of a library file.
 */
@Data
public class ResourceLibraryPreviewBean {

    private String id;
    private String fileId;
    /**
     * Kept as an Integer, so a null revision survives both conversions instead of turning into
     * zero.
     */
    private Integer fileRevision;
    private String previewType;
    private String status;
    private String attachmentId;
    private String contentType;
    private String error;
    private Long createdAt;
    private Long updatedAt;


    /**
     * A new preview column needs a line here and a matching one in toEntity.
     */
    public static ResourceLibraryPreviewBean fromEntity(ResourceLibraryPreviewEntity entity) {
        if (entity == null) {
            return null;
        }
        ResourceLibraryPreviewBean bean = new ResourceLibraryPreviewBean();
        bean.setId(entity.getId());
        bean.setFileId(entity.getFileId());
        bean.setFileRevision(entity.getFileRevision());
        bean.setPreviewType(entity.getPreviewType());
        bean.setStatus(entity.getStatus());
        bean.setAttachmentId(entity.getAttachmentId());
        bean.setContentType(entity.getContentType());
        bean.setError(entity.getError());
        bean.setCreatedAt(entity.getCreatedAt());
        bean.setUpdatedAt(entity.getUpdatedAt());
        return bean;
    }

    public static ResourceLibraryPreviewEntity toEntity(ResourceLibraryPreviewBean bean) {
        if (bean == null) {
            return null;
        }
        ResourceLibraryPreviewEntity entity = new ResourceLibraryPreviewEntity();
        entity.setId(bean.getId());
        entity.setFileId(bean.getFileId());
        entity.setFileRevision(bean.getFileRevision());
        entity.setPreviewType(bean.getPreviewType());
        entity.setStatus(bean.getStatus());
        entity.setAttachmentId(bean.getAttachmentId());
        entity.setContentType(bean.getContentType());
        entity.setError(bean.getError());
        entity.setCreatedAt(bean.getCreatedAt());
        entity.setUpdatedAt(bean.getUpdatedAt());
        return entity;
    }
}
