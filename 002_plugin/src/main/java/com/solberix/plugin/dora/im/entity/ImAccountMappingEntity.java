/*
 * Persists one row for each link between an external IM identity on a channel and a Dora user
 * name, together with the agent, session and status tied to it and creation and update times.
 */
package com.solberix.plugin.dora.im.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Maps an IM account of one channel to a Dora user.
 */
@Entity
@Table(name = "fine_dora_im_account_mapping", indexes = {
        @Index(name = "dora_im_acct_map_ext_idx", columnList = "channel_type,external_identity"),
        @Index(name = "dora_im_acct_map_user_idx", columnList = "channel_type,dora_user_name")
})
@Data
@EqualsAndHashCode(callSuper = false)
public class ImAccountMappingEntity extends BaseEntity {

    @Column(name = "channel_type", length = 255)
    private String channelType;

    // Looked up together with channelType through the channel_type, external_identity index. That
    // index is not unique, so the table itself does not block duplicate mappings.
    @Column(name = "external_identity", length = 255)
    private String externalIdentity;

    @Column(name = "external_display_name", length = 255)
    private String externalDisplayName;

    // The second index covers the channel plus the Dora user name, for lookups from the user side.
    @Column(name = "dora_user_name", length = 255)
    private String doraUserName;

    @Column(name = "agent_id", length = 255)
    private String agentId;

    @Column(name = "session_id", length = 255)
    private String sessionId;

    @Column(name = "status", length = 255)
    private String status;

    // Both times are plain Long values, and nothing in this class sets them.
    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
