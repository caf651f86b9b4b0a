/*
 * Maps fine_ai_agent_audit_log without columns of its own, so rows carry only what BaseEntity
 * maps; with callSuper = false, equals compares no fields.
 */
package com.solberix.plugin.conversation.entity.agent;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@Table(name = "fine_ai_agent_audit_log")
@Data
@EqualsAndHashCode(callSuper = false)
public class AgentAuditLogEntity extends BaseEntity {
}
