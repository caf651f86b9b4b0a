package com.solberix.common.impl.cell.user.adapter;

import com.solberix.common.api.cell.user.authority.structure.Node;
import java.util.Optional;

/**
 * Host stand-in: the BI platform's NodeConfigAdapter, with only the members the plug-in calls.
 */
public interface NodeConfigAdapter {
    /**
     * The node's parent in the resource tree, if it has one.
     */
    Optional<Node> getParentNode(Node node);
}
