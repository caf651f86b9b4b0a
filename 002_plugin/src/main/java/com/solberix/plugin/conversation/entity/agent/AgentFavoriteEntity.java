/*
 * Maps one favorite mark, a user id and an agent id with a creation time, to
 * fine_ai_agent_favorite. No unique constraint is declared on the pair, so the table itself does
 * not stop the same user marking the same agent twice.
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
 * A user marked an agent as favorite.
 */
@Entity
@Table(name = "fine_ai_agent_favorite", indexes = {
        @Index(name = "fine_ai_agent_fav_user_idx", columnList = "user_id")
})
@Data
@EqualsAndHashCode(callSuper = false)
public class AgentFavoriteEntity extends BaseEntity {

    @Column(name = "user_id", length = 255)
    private String userId;

    @Column(name = "agent_id", length = 255)
    private String agentId;

    @Column(name = "created_at")
    private Long createdAt;
}
