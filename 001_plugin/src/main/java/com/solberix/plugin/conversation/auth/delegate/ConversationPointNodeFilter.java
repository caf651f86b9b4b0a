/*
 * Wraps a point-node filter so that, for view users, a point's availability follows its parent
 * subject instead of the delegate. isAvailable resolves that subject through the config adapter.
 * DC subjects are always available, other subjects are checked with the conversation authority
 * service, and points with no parent subject fall back to the delegate. For view users,
 * getAvailableMap reuses isAvailable; all other methods, and every call for non-view users, go to
 * the delegate.
 */
package com.solberix.plugin.conversation.auth.delegate;

import com.solberix.common.api.cell.user.authority.NodeFilter;
import com.solberix.common.api.cell.user.authority.structure.PackNode;
import com.solberix.common.api.cell.user.authority.structure.PointNode;
import com.solberix.common.impl.cell.user.adapter.NodeConfigAdapter;
import com.solberix.plugin.conversation.auth.service.ConversationAuthorityService;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.ConversationAuthoritySubjectUtil;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

public class ConversationPointNodeFilter implements NodeFilter<PointNode, PackNode> {
    private final NodeFilter<PointNode, PackNode> delegate;
    private final String userId;
    private final NodeConfigAdapter configAdapter;
    private final boolean isViewUser;

    private final ConversationAuthorityService authorityService = ConversationContext.getBean(ConversationAuthorityService.class);

    public ConversationPointNodeFilter(NodeFilter<PointNode, PackNode> nodeFilter, String userId,
                                       NodeConfigAdapter configAdapter, boolean isViewUser) {
        this.delegate = nodeFilter;
        this.userId = userId;
        this.configAdapter = configAdapter;
        this.isViewUser = isViewUser;
    }

    @Override
    @SafeVarargs
    public final NodeFilter<PointNode, PackNode> filterWithPredicate(boolean also, Predicate<PointNode>... predicates) {
        // The returned filter is the delegate's own, so it does not apply this class's view-user
        // subject rules.
        return delegate.filterWithPredicate(also, predicates);
    }

    @Override
    public boolean isAvailable(PointNode pointNode) {
        if (isViewUser) {
            // A null subject id means no parent subject was found, so control drops to the
            // delegate below.
            String subjectId = ConversationAuthoritySubjectUtil.getParentSubjectId(configAdapter, pointNode);
            if (subjectId != null) {
                if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
                    return true;
                } else {
                    // The delegate is not consulted here. A view user on non-DC subject X without
                    // authority gets false even if the delegate would allow the point.
                    return authorityService.doesUserHasAuthority(userId, subjectId);
                }
            }
        }
        return delegate.isAvailable(pointNode);
    }

    @Override
    public Collection<PointNode> getAvailableChildren(PackNode node) {
        // This goes straight to the delegate and does not call the overridden isAvailable.
        return delegate.getAvailableChildren(node);
    }

    @Override
    public Map<PointNode, Boolean> getAvailableMap(Collection<PointNode> children) {
        if (isViewUser) {
            // This builds a fresh HashMap instead of asking the delegate for a map. It costs one
            // authority lookup per child whose subject is not a DC subject, and duplicate children
            // collapse to one key.
            Map<PointNode, Boolean> result = new HashMap<>();
            for (PointNode node : children) {
                result.put(node, isAvailable(node));
            }
            return result;
        }
        return delegate.getAvailableMap(children);
    }

    @Override
    public Map<PointNode, Boolean> getFullControlMap(Collection<PointNode> children) {
        return delegate.getFullControlMap(children);
    }

    @Override
    public Map<PointNode, Boolean> getVisibleMap(Collection<PointNode> children) {
        return delegate.getVisibleMap(children);
    }
}
