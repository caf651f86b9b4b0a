/*
 * hasPermission takes several permission codes combined by a strategy and returns a boolean, while
 * checkPermission takes one code and returns nothing; isSuperAdmin is a separate test.
 */
package com.solberix.plugin.dora.auth.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraPermissionStrategy;

public interface DoraAuthorizationService {
    boolean hasPermission(UserAuthority userAuthority, DoraPermissionCode[] permissionCodes, DoraPermissionStrategy strategy);

    void checkPermission(UserAuthority userAuthority, DoraPermissionCode permissionCode);

    boolean isSuperAdmin(UserAuthority userAuthority);
}
