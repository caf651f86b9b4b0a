package com.solberix.common.impl.cell.user;

import com.solberix.common.api.authority.AuthConfigProvider;
import com.solberix.common.api.authority.ColRowAuthorityCalculator;
import com.solberix.common.api.authority.EmptyColRowAuthorityCalculator;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.cell.user.authority.structure.FieldNode;
import com.solberix.common.api.cell.user.authority.structure.PointNode;
import com.solberix.common.api.vo.EngineCellTagVO;
import com.solberix.common.impl.cell.user.adapter.NodeConfigAdapter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Host stand-in: the BI platform's PlatformColRowAuthority, with only the members the plug-in calls.
 */
public class PlatformColRowAuthority {

    private final UserAuthority userAuthority;

    private final NodeConfigAdapter configAdapter;

    public PlatformColRowAuthority(UserAuthority userAuthority, NodeConfigAdapter configAdapter) {
        this.userAuthority = userAuthority;
        this.configAdapter = configAdapter;
    }

    /**
     * The platform's row and column rules are not rebuilt: none is configured, so the calculator
     * restricts nothing.
     */
    public ColRowAuthorityCalculator createCalculator(EngineCellTagVO engineCellTagVO) {
        return EmptyColRowAuthorityCalculator.createNull();
    }

    public ColRowAuthorityCalculator createCalculator(PointNode pointNode) {
        return EmptyColRowAuthorityCalculator.createNull();
    }

    public ColRowAuthorityCalculator createCalculator(AuthConfigProvider authConfigProvider) {
        return EmptyColRowAuthorityCalculator.createNull();
    }

    /**
     * With no column rules configured, every given field is usable.
     */
    public Set<FieldNode> getUsableFields(PointNode pointNode, Collection<FieldNode> fieldNodes) {
        return new HashSet<>(fieldNodes);
    }

    public Map<FieldNode, Boolean> getUsableFieldsMap(Collection<FieldNode> fieldNodes) {
        Map<FieldNode, Boolean> usable = new HashMap<>();
        fieldNodes.forEach(fieldNode -> usable.put(fieldNode, true));
        return usable;
    }
}
