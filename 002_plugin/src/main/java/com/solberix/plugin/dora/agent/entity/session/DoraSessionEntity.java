/*
 * Maps a chat session to dora_agent_session, indexed by user_id so a user's sessions can be listed
 * by that column. Equality ignores superclass fields such as the id.
 */
package com.solberix.plugin.dora.agent.entity.session;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A Dora chat session.
 */
@Entity
@Table(name = "dora_agent_session", indexes = {
        @Index(name = "dora_agent_session_uid_idx", columnList = "user_id")
})
@Data
@EqualsAndHashCode(callSuper = false)
public class DoraSessionEntity extends BaseEntity {

    @Column(name = "user_id", length = 255)
    private String userId;

    @Column(name = "user_name", length = 255)
    private String userName;

    @Column(name = "agent_id", length = 255)
    private String agentId;

    // name may be up to 65536 characters long; the other text columns are limited to 255.
    @Column(name = "name", length = 65536)
    private String name;

    @Column(name = "current_turn")
    private Integer currentTurn;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "last_active_at")
    private Long lastActiveAt;
}
