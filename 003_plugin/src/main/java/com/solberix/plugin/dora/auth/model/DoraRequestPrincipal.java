/*
 * Describes the caller of one request: the UserAuthority object, user id, admin flag and locale.
 * All four are set once in the constructor with no null checks and are read back through getters.
 * This is the value DoraRequestSecurityContext keeps for the current thread.
 */
package com.solberix.plugin.dora.auth.model;

import com.solberix.common.api.cell.user.authority.UserAuthority;

import java.util.Locale;

public class DoraRequestPrincipal {

    private final UserAuthority userAuthority;
    private final String userId;
    private final boolean admin;
    private final Locale locale;

    public DoraRequestPrincipal(UserAuthority userAuthority, String userId, boolean admin, Locale locale) {
        this.userAuthority = userAuthority;
        this.userId = userId;
        this.admin = admin;
        this.locale = locale;
    }

    public UserAuthority getUserAuthority() {
        return userAuthority;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isAdmin() {
        return admin;
    }

    public Locale getLocale() {
        return locale;
    }
}
