package com.solberix.common.api.cell.user.authority;

import com.solberix.common.api.cell.user.authority.structure.PointNode;
import com.solberix.common.exception.platform.FineAuthorityExecuteException;

import java.util.Collection;
import java.util.Set;

/**
 * Host stand-in: the BI platform's UserAuthority, with only the members the plug-in calls.
 */
public interface UserAuthority {

    String getUserId();

    String getUserName();

    boolean isAdmin();

    String getRealName();

    UserInfo getInfo() throws FineAuthorityExecuteException;

    Set<PointNode> getAvailablePoints(Collection<PointNode> nodes);
}
