/*
 * Maps a resource library file to the dora_lib_file table, indexed by owner_id for lookups by
 * owner. ResourceLibraryFileBean copies these columns one to one, while the id comes from
 * BaseEntity. Equality compares declared columns only, as callSuper is false.
 */
package com.solberix.plugin.dora.agent.entity.library;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A file of a user's resource library; the content is an attachment, revision counts saves.
 */
@Entity
@Table(name = "dora_lib_file", indexes = {
        @Index(name = "dora_lib_file_owner_idx", columnList = "owner_id")
})
@Data
@EqualsAndHashCode(callSuper = false)
public class ResourceLibraryFileEntity extends BaseEntity {

    // name and description are long text columns of up to 65536 characters, so a file name is not
    // held to the 255 limit of the id columns.
    @Column(name = "name", length = 65536)
    private String name;

    @Column(name = "description", length = 65536)
    private String description;

    @Column(name = "file_type", length = 255)
    private String fileType;

    @Column(name = "extension", length = 255)
    private String extension;

    @Column(name = "mime_type", length = 255)
    private String mimeType;

    @Column(name = "owner_id", length = 255)
    private String ownerId;

    @Column(name = "attachment_id", length = 255)
    private String attachmentId;

    // revision and readableRevision are nullable Integers kept in separate columns, so the two
    // numbers can differ.
    @Column(name = "revision")
    private Integer revision;

    @Column(name = "readable_attachment_id", length = 255)
    private String readableAttachmentId;

    @Column(name = "readable_revision")
    private Integer readableRevision;

    @Column(name = "readable_status", length = 255)
    private String readableStatus;

    // readable_error holds up to 65536 characters, room for long error text next to
    // readable_status.
    @Column(name = "readable_error", length = 65536)
    private String readableError;

    @Column(name = "readable_updated_at")
    private Long readableUpdatedAt;

    @Column(name = "source_agent_id", length = 255)
    private String sourceAgentId;

    @Column(name = "source_session_id", length = 255)
    private String sourceSessionId;

    @Column(name = "source_query_id", length = 255)
    private String sourceQueryId;

    @Column(name = "source_artifact_path", length = 65536)
    private String sourceArtifactPath;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;

    @Column(name = "last_accessed_at")
    private Long lastAccessedAt;
}
