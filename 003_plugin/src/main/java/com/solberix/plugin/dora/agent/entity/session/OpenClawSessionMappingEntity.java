package com.solberix.plugin.dora.agent.entity.session;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * OpenClaw 外部用户-平台会话映射实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "dora_oc_session_mapping"
)
public class OpenClawSessionMappingEntity extends BaseEntity {

    /**
     * 业务用户ID
     */
    @Column(name = "external_user_id", length = 64)
    private String externalUserId;

    /**
     * 业务用户使用的channel的类型
     */
    @Column(name = "channel_type", length = 64)
    private String channelType;

    /**
     * OpenClaw的会话id
     */
    @Column(name = "external_session_key", length = 64)
    private String externalSessionKey;

    /**
     * 已发布智能体ID
     */
    @Column(name = "published_agent_id", length = 64)
    private String publishedAgentId;

    /**
     * Dora 会话记录表的id
     */
    @Column(name = "dora_session_id", length = 64)
    private String doraSessionId;

    /**
     * 创建时间
     */
    @Column(name = "created_at")
    private Long createdAt;

    /**
     * 更新时间
     */
    @Column(name = "updated_at")
    private Long updatedAt;
}
