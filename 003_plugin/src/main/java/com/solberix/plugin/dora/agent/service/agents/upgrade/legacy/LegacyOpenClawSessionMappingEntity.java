/*
 * Maps rows of the legacy fine_dora_openclaw_session_mapping table, linking an external user,
 * channel and session key to a published agent id and a session id. Lombok @Data generates the
 * accessors.
 */
package com.solberix.plugin.dora.agent.service.agents.upgrade.legacy;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;

/**
 * @description 对应 fine_dora_openclaw_session_mapping 旧表
 */
@Data
@Entity
@Table(name = "fine_dora_openclaw_session_mapping")
public class LegacyOpenClawSessionMappingEntity extends BaseEntity {

    /**
     * None of these columns sets nullable=false, so every field may come back null.
     */
    @Column(name = "external_user_id", length = 64)
    private String externalUserId;

    @Column(name = "channel_type", length = 64)
    private String channelType;

    /**
     * Declared with a very large length, unlike the 64-character id columns.
     */
    @Column(name = "external_session_key", length = 16777216)
    private String externalSessionKey;

    @Column(name = "published_agent_id", length = 64)
    private String publishedAgentId;

    @Column(name = "dora_session_id", length = 64)
    private String doraSessionId;

    /**
     * Both timestamps are boxed Long and may be null.
     */
    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
