/*
 * Maps a shared session snapshot to fine_dora_share_snapshot, which declares no index. The whole
 * snapshot is one snapshotData string of up to 65536 characters.
 */
package com.solberix.plugin.dora.agent.entity.share;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A shared snapshot of a session.
 */
@Entity
@Table(name = "fine_dora_share_snapshot")
@Data
@EqualsAndHashCode(callSuper = false)
public class DoraShareSnapshotEntity extends BaseEntity {

    @Column(name = "session_id", length = 255)
    private String sessionId;

    @Column(name = "agent_id", length = 255)
    private String agentId;

    @Column(name = "user_id", length = 255)
    private String userId;

    @Column(name = "user_name", length = 255)
    private String userName;

    @Column(name = "visibility", length = 255)
    private String visibility;

    /**
     * A Boolean, so null is possible and must be handled before unboxing.
     */
    @Column(name = "replay_enabled")
    private Boolean replayEnabled;

    @Column(name = "snapshot_data", length = 65536)
    private String snapshotData;

    /**
     * Only a creation time is kept; there is no updated_at column.
     */
    @Column(name = "created_at")
    private Long createdAt;
}
