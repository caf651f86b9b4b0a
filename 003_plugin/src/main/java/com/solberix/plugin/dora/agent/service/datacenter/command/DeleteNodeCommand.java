/*
 * Identifies a node to delete by its id paired with its NodeType, so one id field can serve table,
 * data source or link nodes.
 */
package com.solberix.plugin.dora.agent.service.datacenter.command;

import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DeleteNodeCommand {
    /**
     * 数据表节点、数据源节点或者链路节点id
     */
    private String id;

    /**
     * 节点的类型
     */
    private NodeType nodeType;
}
