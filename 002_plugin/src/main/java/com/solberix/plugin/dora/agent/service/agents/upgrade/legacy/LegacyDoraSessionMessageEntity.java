/*
 * Maps rows of the session message table under its old name so the rename upgrade can read them.
 * Each row holds one message of a session: its role, agent and content, and for tool traffic the
 * tool call id, the tool name and the calls as text. equals and hashCode skip the inherited base
 * fields.
 */
package com.solberix.plugin.dora.agent.service.agents.upgrade.legacy;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A session message row of the table used before the rename; read once by the rename upgrade.
 */
@Entity
@Table(name = "fine_dora_agent_session_message")
@Data
@EqualsAndHashCode(callSuper = false)
public class LegacyDoraSessionMessageEntity extends BaseEntity {

    @Column(name = "session_id", length = 255)
    private String sessionId;

    @Column(name = "seq")
    private Integer seq;

    @Column(name = "role", length = 255)
    private String role;

    @Column(name = "agent_id", length = 255)
    private String agentId;

    /**
     * Content and tool_calls both allow up to 65536 characters.
     */
    @Column(name = "content", length = 65536)
    private String content;

    @Column(name = "tool_call_id", length = 255)
    private String toolCallId;

    @Column(name = "tool_name", length = 255)
    private String toolName;

    @Column(name = "tool_calls", length = 65536)
    private String toolCalls;

    @Column(name = "created_at")
    private Long createdAt;
}
