package com.solberix.common.impl.cell.user.adapter;

import com.solberix.common.api.cell.user.authority.structure.Node;

import java.util.Optional;

/**
 * Host stand-in: the BI platform's DefaultNodeConfigAdapter, with only the members the plug-in calls.
 */
public class DefaultNodeConfigAdapter implements NodeConfigAdapter {

    /**
     * The platform's resource tree is not rebuilt, so no node has a known parent.
     */
    @Override
    public Optional<Node> getParentNode(Node node) {
        return Optional.empty();
    }
}
