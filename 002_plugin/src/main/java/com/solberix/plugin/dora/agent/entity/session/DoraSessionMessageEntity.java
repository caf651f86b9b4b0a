/*
 * Maps one session message to dora_agent_session_message, indexed by session_id so all messages of
 * one session can be fetched together. Equality ignores superclass fields.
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
 * One message of a Dora session, in seq order.
 */
@Entity
@Table(name = "dora_agent_session_message", indexes = {
        @Index(name = "dora_agent_sess_msg_sid_idx", columnList = "session_id")
})
@Data
@EqualsAndHashCode(callSuper = false)
public class DoraSessionMessageEntity extends BaseEntity {

    @Column(name = "session_id", length = 255)
    private String sessionId;

    // seq is a nullable Integer with no unique constraint here, so the order and uniqueness of seq
    // within a session rest on the code that writes rows.
    @Column(name = "seq")
    private Integer seq;

    @Column(name = "role", length = 255)
    private String role;

    @Column(name = "agent_id", length = 255)
    private String agentId;

    @Column(name = "content", length = 65536)
    private String content;

    @Column(name = "tool_call_id", length = 255)
    private String toolCallId;

    @Column(name = "tool_name", length = 255)
    private String toolName;

    // content and tool_calls allow up to 65536 characters; tool_call_id and tool_name only 255.
    @Column(name = "tool_calls", length = 65536)
    private String toolCalls;

    @Column(name = "created_at")
    private Long createdAt;
}
