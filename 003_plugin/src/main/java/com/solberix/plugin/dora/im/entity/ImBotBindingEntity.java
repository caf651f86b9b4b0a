/*
 * Persistence entity for one IM bot binding row: the channel, the bot id, the bound agent, a
 * connection id, credentials kept as JSON text, a status and creation and update times. Both
 * composite indexes lead with channel_type, so a query filtering on bot id or agent id without the
 * channel cannot use them as a prefix.
 */
package com.solberix.plugin.dora.im.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;

/**
 * One IM bot bound to one agent per channel. Lookups go by channel plus bot id, or channel plus
 * agent id.
 */
@Data
@Entity
@Table(
        name = "dora_im_bot_binding",
        indexes = {
                @Index(name = "dora_im_bot_binding_bot_idx", columnList = "channel_type, bot_id"),
                @Index(name = "dora_im_bot_binding_agent_idx", columnList = "channel_type, agent_id")
        }
)
public class ImBotBindingEntity extends BaseEntity {

    @Column(name = "channel_type", length = 32)
    private String channelType;

    @Column(name = "bot_id", length = 255)
    private String botId;

    @Column(name = "agent_id", length = 64)
    private String agentId;

    @Column(name = "connection_id", length = 255)
    private String connectionId;

    // Credentials stored as serialized JSON text up to 65536 characters.
    @Column(name = "credentials_json", length = 65536)
    private String credentialsJson;

    @Column(name = "status", length = 32)
    private String status;

    // Times are boxed Long values; the entity never sets them itself.
    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
