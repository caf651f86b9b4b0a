/*
 * JPA join entity in which each row links one agent id to one MCP config id, with a sort position
 * and timestamps.
 */
package com.solberix.plugin.dora.agent.entity.mcp;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 智能体与 MCP 服务的绑定关系，sortOrder 保持绑定顺序。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "fine_dora_agent_mcp_ref")
public class AgentMCPRefEntity extends BaseEntity {

    @Column(name = "agent_id", length = 255)
    private String agentId;

    /**
     * Holds the id of an MCPConfigEntity row.
     */
    @Column(name = "mcp_id", length = 255)
    private String mcpId;

    /**
     * Nullable Integer that gives the binding order among an agent's MCP references.
     */
    @Column(name = "sort_order")
    private Integer sortOrder;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
