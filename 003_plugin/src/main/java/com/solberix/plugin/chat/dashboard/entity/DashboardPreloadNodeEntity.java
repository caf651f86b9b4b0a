package com.solberix.plugin.chat.dashboard.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 * A dashboard (or dashboard package) node chosen for preloading, stored in table
 * fine_ai_dashboard_preload_node. The row id is the node id, so one node has at most one row.
 */
@Entity
@Table(name = "fine_ai_dashboard_preload_node",
        indexes = {
                @Index(name = "ai_preload_node_id", columnList = "node_id")
        }
)
public class DashboardPreloadNodeEntity extends BaseEntity {

    @Column(name = "node_id")
    private String nodeId;

    /**
     * Item type under which the node's tags are linked in fine_ai_item_to_tag.
     */
    @Column(name = "node_type")
    private String nodeType;

    @Column(name = "creator")
    private String creator;

    public DashboardPreloadNodeEntity() {
    }

    public DashboardPreloadNodeEntity(String nodeId, String nodeType, String creator) {
        this.setId(nodeId);
        this.nodeId = nodeId;
        this.nodeType = nodeType;
        this.creator = creator;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public String getCreator() {
        return creator;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }
}
