/*
 * Copies the twenty-one fields of a resource library file row into a bean and back without
 * converting any value. Both static converters return null for null input, keep nulls in place and
 * copy the same fields, so a bean read by fromEntity and written by toEntity gives an entity with
 * equal column values. A field added here needs a matching line in each converter and a column on
 * the entity, or it is lost on the way to or from storage.
 */
package com.solberix.plugin.dora.agent.bean.library;

import com.solberix.plugin.dora.agent.entity.library.ResourceLibraryFileEntity;
import lombok.Data;

/**
 * A file of a user's resource library.
 */
@Data
public class ResourceLibraryFileBean {

    private String id;
    private String name;
    private String description;
    private String fileType;
    private String extension;
    private String mimeType;
    private String ownerId;
    /**
     * The readable fields below have an attachment id and a revision of their own, so they can
     * refer to a different revision than attachmentId and revision do.
     */
    private String attachmentId;
    private Integer revision;
    private String readableAttachmentId;
    private Integer readableRevision;
    private String readableStatus;
    private String readableError;
    private Long readableUpdatedAt;
    /**
     * The four source fields are plain copied strings; nothing in this class requires them to be
     * set.
     */
    private String sourceAgentId;
    private String sourceSessionId;
    private String sourceQueryId;
    private String sourceArtifactPath;
    private Long createdAt;
    private Long updatedAt;
    private Long lastAccessedAt;


    /**
     * Copies every column including id, which the entity gets from its BaseEntity superclass
     * because it declares no id field of its own.
     */
    public static ResourceLibraryFileBean fromEntity(ResourceLibraryFileEntity entity) {
        if (entity == null) {
            return null;
        }
        ResourceLibraryFileBean bean = new ResourceLibraryFileBean();
        bean.setId(entity.getId());
        bean.setName(entity.getName());
        bean.setDescription(entity.getDescription());
        bean.setFileType(entity.getFileType());
        bean.setExtension(entity.getExtension());
        bean.setMimeType(entity.getMimeType());
        bean.setOwnerId(entity.getOwnerId());
        bean.setAttachmentId(entity.getAttachmentId());
        bean.setRevision(entity.getRevision());
        bean.setReadableAttachmentId(entity.getReadableAttachmentId());
        bean.setReadableRevision(entity.getReadableRevision());
        bean.setReadableStatus(entity.getReadableStatus());
        bean.setReadableError(entity.getReadableError());
        bean.setReadableUpdatedAt(entity.getReadableUpdatedAt());
        bean.setSourceAgentId(entity.getSourceAgentId());
        bean.setSourceSessionId(entity.getSourceSessionId());
        bean.setSourceQueryId(entity.getSourceQueryId());
        bean.setSourceArtifactPath(entity.getSourceArtifactPath());
        bean.setCreatedAt(entity.getCreatedAt());
        bean.setUpdatedAt(entity.getUpdatedAt());
        bean.setLastAccessedAt(entity.getLastAccessedAt());
        return bean;
    }

    /**
     * The bean's id is set on the entity as is, so a null id is passed through to whatever
     * persists the entity.
     */
    public static ResourceLibraryFileEntity toEntity(ResourceLibraryFileBean bean) {
        if (bean == null) {
            return null;
        }
        ResourceLibraryFileEntity entity = new ResourceLibraryFileEntity();
        entity.setId(bean.getId());
        entity.setName(bean.getName());
        entity.setDescription(bean.getDescription());
        entity.setFileType(bean.getFileType());
        entity.setExtension(bean.getExtension());
        entity.setMimeType(bean.getMimeType());
        entity.setOwnerId(bean.getOwnerId());
        entity.setAttachmentId(bean.getAttachmentId());
        entity.setRevision(bean.getRevision());
        entity.setReadableAttachmentId(bean.getReadableAttachmentId());
        entity.setReadableRevision(bean.getReadableRevision());
        entity.setReadableStatus(bean.getReadableStatus());
        entity.setReadableError(bean.getReadableError());
        entity.setReadableUpdatedAt(bean.getReadableUpdatedAt());
        entity.setSourceAgentId(bean.getSourceAgentId());
        entity.setSourceSessionId(bean.getSourceSessionId());
        entity.setSourceQueryId(bean.getSourceQueryId());
        entity.setSourceArtifactPath(bean.getSourceArtifactPath());
        entity.setCreatedAt(bean.getCreatedAt());
        entity.setUpdatedAt(bean.getUpdatedAt());
        entity.setLastAccessedAt(bean.getLastAccessedAt());
        return entity;
    }
}
