package com.solberix.plugin.conversation.entity;

import com.solberix.utils.RandomUtils;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 * A data-connection node picked for preloading. nodeId is the lookup key; the row id is separate,
 * so an update has to carry the id of the stored row.
 */
@Entity
@Table(name = "fine_ai_dc_preload_node", indexes = {
        @Index(name = "node_id_index", columnList = "node_id")
})
public class DCPreloadNodeEntity extends BaseEntity {

    @Column(name = "node_id")
    private String nodeId;

    @Column(name = "node_type")
    private String nodeType;

    /**
     * Used by the persistence provider. The id stays unset here.
     */
    public DCPreloadNodeEntity() {
    }

    /**
     * Generates a new random UUID as the id.
     */
    public DCPreloadNodeEntity(String nodeId, String nodeType) {
        this.setId(RandomUtils.getUUID());
        this.nodeId = nodeId;
        this.nodeType = nodeType;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }
}
