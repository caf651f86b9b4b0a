/*
 * Maps rows of the legacy fine_dora_agent_session_chat_msg table; Lombok @Data generates the
 * accessors, equals and hashCode.
 */
package com.solberix.plugin.dora.agent.service.agents.upgrade.legacy;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;

/**
 * @description 对应 fine_dora_agent_session_chat_msg 旧表
 */
@Data
@Entity
@Table(name = "fine_dora_agent_session_chat_msg")
public class LegacyDoraSessionChatMsgEntity extends BaseEntity {

    /**
     * sessionId and queryId are required, with at most 64 characters each.
     */
    @Column(name = "session_id", length = 64, nullable = false)
    private String sessionId;

    @Column(name = "query_id", length = 64, nullable = false)
    private String queryId;

    /**
     * Declared as Integer, so a row without a seq value reads as null.
     */
    @Column(name = "seq")
    private Integer seq;

    /**
     * Both text columns are declared with a very large length for long payloads.
     */
    @Column(name = "chat_data", length = 16777216)
    private String chatData;

    @Column(name = "query_resource_references", length = 16777216)
    private String queryResourceReferences;
}
