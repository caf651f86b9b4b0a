/*
 * Records one exchange in a session as a row of fine_ai_agent_turns, with Lombok @Data supplying
 * the accessors. User text, assistant text and assistant data each allow up to 16777216
 * characters.
 */
package com.solberix.plugin.conversation.entity.agent;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;

@Entity
@Table(name = "fine_ai_agent_turns")
@Data
public class AgentTurnEntity extends BaseEntity {

	@Column(name = "session_id", length = 64, nullable = false)
	private String sessionId;

	/**
	 * An Integer wrapper, so a turn may be saved without an index, and readers must handle null.
	 */
	@Column(name = "turn_index")
	private Integer turnIndex;

	@Column(name = "user_message", length = 16777216)
	private String userMessage;

	@Column(name = "assistant_message", length = 16777216)
	private String assistantMessage;

	@Column(name = "assistant_type", length = 32)
	private String assistantType;

	@Column(name = "assistant_data", length = 16777216)
	private String assistantData;

	@Column(name = "created_at")
	private Long createdAt;
}
