/*
 * Wraps another point-node filter and, for view users, replaces its availability answer with the
 * conversation subject authority. If a node has a parent subject id, ConversationAuthorityService
 * decides; otherwise the wrapped filter does. In that case getAvailableMap is rebuilt node by node
 * through isAvailable, so the map agrees with the single-node check. Every other method passes
 * straight to the delegate.
 */
package com.solberix.plugin.conversation.auth.delegate;

import com.solberix.common.api.cell.user.authority.NodeFilter;
import com.solberix.common.api.cell.user.authority.structure.PackNode;
import com.solberix.common.api.cell.user.authority.structure.PointNode;
import com.solberix.common.impl.cell.user.adapter.NodeConfigAdapter;
import com.solberix.plugin.conversation.auth.service.ConversationAuthorityService;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.ConversationAuthoritySubjectUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

public class ConversationPointNodeFilter implements NodeFilter<PointNode, PackNode> {

    private final NodeFilter<PointNode, PackNode> delegate;
    private final String userId;
    private final NodeConfigAdapter configAdapter;
    private final boolean isViewUser;
    /**
     * Fetched from ConversationContext each time a filter is constructed.
     */
    private final ConversationAuthorityService authorityService = ConversationContext.getBean(ConversationAuthorityService.class);

    public ConversationPointNodeFilter(NodeFilter<PointNode, PackNode> delegate, String userId, NodeConfigAdapter configAdapter, boolean isViewUser) {
        this.delegate = delegate;
        this.userId = userId;
        this.configAdapter = configAdapter;
        this.isViewUser = isViewUser;
    }

    @Override
    @SafeVarargs
    public final NodeFilter<PointNode, PackNode> filterWithPredicate(boolean b, Predicate<PointNode>... predicates) {
        // The predicates go wholly to the delegate, and the filter it returns is handed back as
        // is, without the subject override.
        return delegate.filterWithPredicate(b, predicates);
    }

    @Override
    public boolean isAvailable(PointNode node) {
        if (isViewUser) {
            String subjectId = ConversationAuthoritySubjectUtil.getParentSubjectId(configAdapter, node);
            // A null id means the node has no parent subject, so the delegate's rule applies as
            // for non-view users.
            if (subjectId != null) {
                return authorityService.doesUserHasAuthority(userId, subjectId);
            }
        }
        return delegate.isAvailable(node);
    }

    @Override
    public Collection<PointNode> getAvailableChildren(PackNode packNode) {
        return delegate.getAvailableChildren(packNode);
    }

    @Override
    public Map<PointNode, Boolean> getAvailableMap(Collection<PointNode> collection) {
        if (isViewUser) {
            // Each node is checked on its own, so n nodes cost n isAvailable calls; equal nodes
            // collapse to one key in the HashMap.
            Map<PointNode, Boolean> result = new HashMap<>();
            for (PointNode node : collection) {
                result.put(node, isAvailable(node));
            }
            return result;
        }
        return delegate.getAvailableMap(collection);
    }

    @Override
    public Map<PointNode, Boolean> getFullControlMap(Collection<PointNode> collection) {
        return delegate.getFullControlMap(collection);
    }

    @Override
    public Map<PointNode, Boolean> getVisibleMap(Collection<PointNode> collection) {
        return delegate.getVisibleMap(collection);
    }
}
