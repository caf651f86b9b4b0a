/*
 * Provides column/row authority calculators and usable-field lookups for a user by forwarding to a
 * PlatformColRowAuthority built from the given UserAuthority and config adapter. When the
 * unknownUser flag, fixed at construction, is true, every method skips that delegate and returns
 * an empty answer instead: a null calculator from EmptyColRowAuthorityCalculator, an empty set or
 * an empty map.
 */
package com.solberix.plugin.conversation.auth.delegate;

import com.solberix.common.api.authority.AuthConfigProvider;
import com.solberix.common.api.authority.ColRowAuthorityCalculator;
import com.solberix.common.api.authority.EmptyColRowAuthorityCalculator;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.cell.user.authority.UserCalculateAuthority;
import com.solberix.common.api.cell.user.authority.structure.FieldNode;
import com.solberix.common.api.cell.user.authority.structure.PointNode;
import com.solberix.common.api.vo.EngineCellTagVO;
import com.solberix.common.impl.cell.user.PlatformColRowAuthority;
import com.solberix.common.impl.cell.user.adapter.NodeConfigAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ConversationPlatformUserCalculateAuthority implements UserCalculateAuthority {
    private final PlatformColRowAuthority colRowAuthority;
    private final NodeConfigAdapter configAdapter;
    private final boolean unknownUser;

    public ConversationPlatformUserCalculateAuthority(boolean unknownUser, UserAuthority userAuthority, NodeConfigAdapter configAdapter) {
        this.configAdapter = configAdapter;
        this.unknownUser = unknownUser;
        // The platform authority is created even when unknownUser is true, although no method then
        // reads it.
        this.colRowAuthority = new PlatformColRowAuthority(userAuthority, this.configAdapter);
    }

    /**
     * The three createCalculator overloads differ only in where the authority config comes from:
     * an engine cell tag, a point node, or an AuthConfigProvider.
     */
    public ColRowAuthorityCalculator createCalculator(EngineCellTagVO engineCellTagVO) {
        if (unknownUser) {
            return EmptyColRowAuthorityCalculator.createNull();
        }
        return colRowAuthority.createCalculator(engineCellTagVO);
    }

    public ColRowAuthorityCalculator createCalculator(PointNode pointNode) {
        if (unknownUser) {
            return EmptyColRowAuthorityCalculator.createNull();
        }
        return colRowAuthority.createCalculator(pointNode);
    }

    public ColRowAuthorityCalculator createCalculator(AuthConfigProvider authConfigProvider) {
        if (unknownUser) {
            return EmptyColRowAuthorityCalculator.createNull();
        }
        return colRowAuthority.createCalculator(authConfigProvider);
    }

    public Set<FieldNode> getUsableFields(PointNode pointNode, Collection<FieldNode> fieldNodes) {
        if (unknownUser) {
            // Collections.emptySet is immutable, so callers must not add to the returned set.
            return Collections.emptySet();
        }
        return colRowAuthority.getUsableFields(pointNode, fieldNodes);
    }

    public Map<FieldNode, Boolean> getUsableFieldsMap(Collection<FieldNode> fieldNodes) {
        if (unknownUser) {
            // For an unknown user, get on this empty immutable map returns null for any field, not
            // false.
            return Collections.emptyMap();
        }
        return colRowAuthority.getUsableFieldsMap(fieldNodes);
    }
}
