/*
 * Maps a shared session artifact to fine_dora_artifact_share, a table that declares no index here.
 * Equality ignores superclass fields.
 */
package com.solberix.plugin.dora.agent.entity.share;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A shared artifact of a session.
 */
@Entity
@Table(name = "fine_dora_artifact_share")
@Data
@EqualsAndHashCode(callSuper = false)
public class DoraArtifactShareEntity extends BaseEntity {

    @Column(name = "agent_id", length = 255)
    private String agentId;

    @Column(name = "session_id", length = 255)
    private String sessionId;

    /**
     * artifactPath and fileName allow up to 65536 characters; the other text columns allow 255.
     */
    @Column(name = "artifact_path", length = 65536)
    private String artifactPath;

    @Column(name = "file_name", length = 65536)
    private String fileName;

    @Column(name = "extension", length = 255)
    private String extension;

    @Column(name = "content_type", length = 255)
    private String contentType;

    @Column(name = "user_id", length = 255)
    private String userId;

    @Column(name = "user_name", length = 255)
    private String userName;

    /**
     * visibility is a free string column; no set of allowed values is enforced here.
     */
    @Column(name = "visibility", length = 255)
    private String visibility;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
