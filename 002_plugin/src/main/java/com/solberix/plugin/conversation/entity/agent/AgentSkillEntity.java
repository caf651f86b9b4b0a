/*
 * Maps a link between an agent id and a skill id, with create and update times, to
 * fine_ai_agent_skill. Each id has its own index, so lookups work from either side; no unique
 * constraint is declared on the pair.
 */
package com.solberix.plugin.conversation.entity.agent;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Ties one skill to one agent.
 */
@Entity
@Table(name = "fine_ai_agent_skill", indexes = {
        @Index(name = "fine_ai_agent_skill_aid_idx", columnList = "agent_id"),
        @Index(name = "fine_ai_agent_skill_sid_idx", columnList = "skill_id")
})
@Data
@EqualsAndHashCode(callSuper = false)
public class AgentSkillEntity extends BaseEntity {

    @Column(name = "agent_id", length = 255)
    private String agentId;

    @Column(name = "skill_id", length = 255)
    private String skillId;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
