/*
 * Copies the fourteen fields of a library session row into a bean and back without conversion;
 * each converter returns null for null input and keeps null fields null. The row ties one library
 * file to one chat session with its agent and owner, and records a working copy by directory, path
 * and checksum next to two revision numbers.
 */
package com.solberix.plugin.dora.agent.bean.library;

import com.solberix.plugin.dora.agent.entity.library.ResourceLibrarySessionEntity;
import lombok.Data;

/**
 * Ties a library file to a chat session that works on a copy of it.
 */
@Data
public class ResourceLibrarySessionBean {

    private String id;
    private String fileId;
    private String sessionId;
    private String agentId;
    private String ownerId;
    /**
     * baseRevision and syncedRevision are separate Integers; these converters neither compare nor
     * order them.
     */
    private Integer baseRevision;
    private Integer syncedRevision;
    private String workingCopyDir;
    private String workingCopyPath;
    private String workingCopyChecksum;
    /**
     * A Boolean, not a boolean, so null means unset and a caller testing it must handle null to
     * avoid a NullPointerException on unboxing.
     */
    private Boolean dirty;
    private Long createdAt;
    private Long updatedAt;
    private Long lastActiveAt;


    /**
     * Copies all fields by getter and setter; nothing recomputes the checksum or the dirty flag on
     * the way.
     */
    public static ResourceLibrarySessionBean fromEntity(ResourceLibrarySessionEntity entity) {
        if (entity == null) {
            return null;
        }
        ResourceLibrarySessionBean bean = new ResourceLibrarySessionBean();
        bean.setId(entity.getId());
        bean.setFileId(entity.getFileId());
        bean.setSessionId(entity.getSessionId());
        bean.setAgentId(entity.getAgentId());
        bean.setOwnerId(entity.getOwnerId());
        bean.setBaseRevision(entity.getBaseRevision());
        bean.setSyncedRevision(entity.getSyncedRevision());
        bean.setWorkingCopyDir(entity.getWorkingCopyDir());
        bean.setWorkingCopyPath(entity.getWorkingCopyPath());
        bean.setWorkingCopyChecksum(entity.getWorkingCopyChecksum());
        bean.setDirty(entity.getDirty());
        bean.setCreatedAt(entity.getCreatedAt());
        bean.setUpdatedAt(entity.getUpdatedAt());
        bean.setLastActiveAt(entity.getLastActiveAt());
        return bean;
    }

    /**
     * Mirrors fromEntity over the same fields in the other direction.
     */
    public static ResourceLibrarySessionEntity toEntity(ResourceLibrarySessionBean bean) {
        if (bean == null) {
            return null;
        }
        ResourceLibrarySessionEntity entity = new ResourceLibrarySessionEntity();
        entity.setId(bean.getId());
        entity.setFileId(bean.getFileId());
        entity.setSessionId(bean.getSessionId());
        entity.setAgentId(bean.getAgentId());
        entity.setOwnerId(bean.getOwnerId());
        entity.setBaseRevision(bean.getBaseRevision());
        entity.setSyncedRevision(bean.getSyncedRevision());
        entity.setWorkingCopyDir(bean.getWorkingCopyDir());
        entity.setWorkingCopyPath(bean.getWorkingCopyPath());
        entity.setWorkingCopyChecksum(bean.getWorkingCopyChecksum());
        entity.setDirty(bean.getDirty());
        entity.setCreatedAt(bean.getCreatedAt());
        entity.setUpdatedAt(bean.getUpdatedAt());
        entity.setLastActiveAt(bean.getLastActiveAt());
        return entity;
    }
}
