/*
 * Decorates a NodeFilterBundle so the manageable and usable filters can carry
 * conversation-specific rules, while queriable and viewable pass straight through. Each call asks
 * the delegate for its filter. If the runtime simple class name matches the platform's point or
 * pack filter, it is wrapped in ConversationPointNodeFilter or ConversationPackNodeFilter with the
 * same user id, config adapter and view-user flag. Any other class comes back unwrapped, including
 * a subclass with a different name.
 */
package com.solberix.plugin.conversation.auth.delegate;

import com.solberix.common.api.cell.user.authority.NodeFilter;
import com.solberix.common.api.cell.user.authority.NodeFilterBundle;
import com.solberix.common.api.cell.user.authority.structure.Node;
import com.solberix.common.api.cell.user.authority.structure.PackNode;
import com.solberix.common.api.cell.user.authority.structure.PointNode;
import com.solberix.common.impl.cell.user.adapter.NodeConfigAdapter;

public class ConversationNodeFilterBundle<T extends Node, F extends Node> implements NodeFilterBundle<T, F> {
    private final NodeFilterBundle<T, F> delegate;
    private final String userId;
    private final NodeConfigAdapter nodeConfigAdapter;
    private final boolean isViewUser;

    public ConversationNodeFilterBundle(NodeFilterBundle<T, F> nodeFilterBundle, String userId,
                                        NodeConfigAdapter nodeConfigAdapter, boolean isViewUser) {
        this.delegate = nodeFilterBundle;
        this.userId = userId;
        this.nodeConfigAdapter = nodeConfigAdapter;
        this.isViewUser = isViewUser;
    }

    @Override
    public NodeFilter<T, F> manageable() {
        NodeFilter<T, F> manageable = delegate.manageable();
        // Only the platform's own point node filter is wrapped
        if (manageable.getClass().getSimpleName().equals("PlatformNodeAuthorityPointNodeFilter")) {
            // A new wrapper is built on every call. The cast is unchecked and depends on the name
            // match above to ensure the delegate really is a point-node filter.
            return (NodeFilter<T, F>) new ConversationPointNodeFilter((NodeFilter) manageable, userId, nodeConfigAdapter, isViewUser);
        } else {
            return manageable;
        }
    }

    @Override
    public NodeFilter<T, F> usable() {
        NodeFilter<T, F> usable = delegate.usable();
        // Only the platform's own pack node filter is wrapped
        if (usable.getClass().getSimpleName().equals("PlatformNodeAuthorityPackNodeFilter")) {
            // This follows the same pattern as manageable, but for the pack-node filter. The
            // wrapper only changes behaviour when isViewUser is true.
            return (NodeFilter<T, F>) new ConversationPackNodeFilter((NodeFilter<PackNode, PackNode>) usable, userId, nodeConfigAdapter, isViewUser);
        } else {
            return usable;
        }
    }

    @Override
    public NodeFilter<T, F> queriable() {
        return delegate.queriable();
    }

    @Override
    public NodeFilter<T, F> viewable() {
        return delegate.viewable();
    }
}
