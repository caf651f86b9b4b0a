package com.solberix.plugin.dora.im.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;

/**
 * Maps a Dora user, an agent and an IM channel to the Dora session that carries the IM
 * conversation. The three keys are unique together.
 */
@Data
@Entity
@Table(
        name = "dora_im_session_mapping",
        indexes = {
                @Index(name = "dora_im_session_mapping_key_idx", columnList = "dora_user_name, agent_id, channel_type"),
                @Index(name = "dora_im_session_mapping_agent_idx", columnList = "agent_id, channel_type")
        }
)
public class ImSessionMappingEntity extends BaseEntity {

    @Column(name = "dora_user_name", length = 255)
    private String doraUserName;

    @Column(name = "agent_id", length = 64)
    private String agentId;

    @Column(name = "channel_type", length = 32)
    private String channelType;

    @Column(name = "session_id", length = 64)
    private String sessionId;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
