/*
 * Finds the nearest SUBJECT node at or above an authority node by following parent links through
 * the config adapter. The node itself is returned if it is a subject. Null means the parent chain
 * ran out without reaching a subject.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.common.api.cell.user.authority.structure.Node;
import com.solberix.common.api.cell.user.authority.structure.NodeType;
import com.solberix.common.impl.cell.user.adapter.NodeConfigAdapter;

import java.util.Optional;

public class ConversationAuthoritySubjectUtil {
    public static String getParentSubjectId(NodeConfigAdapter configAdapter, Node node) {
        if (node.getType() == NodeType.SUBJECT) {
            return node.getId();
        } else {
            // Each step asks the adapter for the parent of the last node found, and the walk stops
            // once an empty Optional comes back.
            for (Optional<Node> parentNodeOpt = configAdapter.getParentNode(node); parentNodeOpt.isPresent(); parentNodeOpt = configAdapter.getParentNode(parentNodeOpt.get())) {
                Node parentNode = parentNodeOpt.get();
                if (parentNode.getType() == NodeType.SUBJECT) {
                    return parentNode.getId();
                }
            }
        }
        return null;
    }
}
