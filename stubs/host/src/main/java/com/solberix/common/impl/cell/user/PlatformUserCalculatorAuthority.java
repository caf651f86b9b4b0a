package com.solberix.common.impl.cell.user;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.cell.user.authority.UserCalculateAuthority;
import com.solberix.common.impl.cell.user.adapter.NodeConfigAdapter;

/**
 * Host stand-in: the BI platform's PlatformUserCalculatorAuthority, the authority calculator of
 * a user over the platform resource tree, with only the members the plug-in calls.
 */
public class PlatformUserCalculatorAuthority implements UserCalculateAuthority {

    private final UserAuthority userAuthority;
    private final NodeConfigAdapter configAdapter;

    public PlatformUserCalculatorAuthority(UserAuthority userAuthority, NodeConfigAdapter configAdapter) {
        this.userAuthority = userAuthority;
        this.configAdapter = configAdapter;
    }

    public UserAuthority getUserAuthority() {
        return userAuthority;
    }

    public NodeConfigAdapter getConfigAdapter() {
        return configAdapter;
    }
}
