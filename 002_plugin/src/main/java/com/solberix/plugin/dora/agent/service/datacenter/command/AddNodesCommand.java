package com.solberix.plugin.dora.agent.service.datacenter.command;

import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Adds nodes of one type under one parent of the data center.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AddNodesCommand {

    private NodeType nodeType;
    private String parentId;
    private DoraResourceScope scope;
    private List<AddNodeItem> items;
}
