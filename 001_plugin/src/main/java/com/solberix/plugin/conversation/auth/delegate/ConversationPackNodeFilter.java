/*
 * Wraps a pack-node filter and forwards every call to it, except that getVisibleMap lets the
 * conversation authority decide whether a view user can see subject nodes. The authority service
 * is looked up from ConversationContext when each instance is created, so that context must be
 * ready before construction.
 */
package com.solberix.plugin.conversation.auth.delegate;

import com.solberix.common.api.cell.user.authority.NodeFilter;
import com.solberix.common.api.cell.user.authority.structure.NodeType;
import com.solberix.common.api.cell.user.authority.structure.PackNode;
import com.solberix.common.impl.cell.user.adapter.NodeConfigAdapter;
import com.solberix.plugin.conversation.auth.service.ConversationAuthorityService;
import com.solberix.plugin.conversation.context.ConversationContext;

import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

public class ConversationPackNodeFilter implements NodeFilter<PackNode, PackNode> {
    private final NodeFilter<PackNode, PackNode> delegate;
    private final String userId;
    private final NodeConfigAdapter configAdapter;
    private final boolean isViewUser;

    private final ConversationAuthorityService authorityService = ConversationContext.getBean(ConversationAuthorityService.class);

    public ConversationPackNodeFilter(NodeFilter<PackNode, PackNode> nodeFilter, String userId,
                                      NodeConfigAdapter configAdapter, boolean isViewUser) {
        this.delegate = nodeFilter;
        this.userId = userId;
        this.configAdapter = configAdapter;
        this.isViewUser = isViewUser;
    }

    @Override
    @SafeVarargs
    public final NodeFilter<PackNode, PackNode> filterWithPredicate(boolean also, Predicate<PackNode>... predicates) {
        return delegate.filterWithPredicate(also, predicates);
    }

    @Override
    public Collection<PackNode> getAvailableChildren(PackNode node) {
        return delegate.getAvailableChildren(node);
    }

    @Override
    public Map<PackNode, Boolean> getAvailableMap(Collection<PackNode> children) {
        return delegate.getAvailableMap(children);
    }

    @Override
    public Map<PackNode, Boolean> getFullControlMap(Collection<PackNode> children) {
        return delegate.getFullControlMap(children);
    }

    @Override
    public Map<PackNode, Boolean> getVisibleMap(Collection<PackNode> children) {
        // The delegate's map is changed in place and returned, so it must be mutable; an immutable
        // map would make put throw UnsupportedOperationException.
        Map<PackNode, Boolean> visibleMap = delegate.getVisibleMap(children);
        if (isViewUser) {
            // Subject visibility for view users comes from the conversation authority
            children.forEach(node -> {
                // Only SUBJECT nodes are overwritten, in either direction. With children S1 (a
                // subject) and F (another type), delegate values S1=false and F=true, and the user
                // holding authority on S1, the result is S1=true, F=true. Without that authority
                // S1 becomes false even if the delegate said true.
                if (node.getType() == NodeType.SUBJECT) {
                    visibleMap.put(node, authorityService.doesUserHasAuthority(userId, node.getId()));
                }
            });
        }
        return visibleMap;
    }
}
