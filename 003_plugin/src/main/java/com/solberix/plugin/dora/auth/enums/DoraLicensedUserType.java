/*
 * Maps seat categories to license limit keys and, for three of them, to a built-in role.
 * UNASSIGNED has no role and uses its own fixed key. Each constant's user-type string comes from
 * its role code, and parser turns such a string back into a constant.
 */
package com.solberix.plugin.dora.auth.enums;

import com.solberix.plugin.dora.lic.enums.LimitKeys;
import com.fr.stable.StringUtils;

import java.util.Arrays;

public enum DoraLicensedUserType {

    /**
     * The null role makes isRoleBacked false, so this constant reports "unassigned" as its user
     * type and getBuiltInRole returns null.
     */
    UNASSIGNED("DORA_ALL_SEAT", null),
    SUPER_ADMIN(LimitKeys.SEAT_SUPER_ADMIN.getKey(), DoraBuiltInRole.SUPER_ADMIN),
    AGENT_DEVELOPER(LimitKeys.SEAT_AGENT_DEVELOPER.getKey(), DoraBuiltInRole.AGENT_DEVELOPER),
    AGENT_USER(LimitKeys.SEAT_AGENT_USER.getKey(), DoraBuiltInRole.AGENT_USER);

    private final String seatLicenseKey;
    private final DoraBuiltInRole builtInRole;

    DoraLicensedUserType(String seatLicenseKey, DoraBuiltInRole builtInRole) {
        this.seatLicenseKey = seatLicenseKey;
        this.builtInRole = builtInRole;
    }

    public String getUserType() {
        // Role-backed types reuse the role code, e.g. AGENT_DEVELOPER gives "agent_developer".
        return isRoleBacked() ? builtInRole.getRoleCode() : "unassigned";
    }

    /**
     * Unmatched input falls back to UNASSIGNED instead of failing, and "unassigned" itself also
     * maps there, so callers cannot tell a bad string from an explicit unassigned one.
     */
    public static DoraLicensedUserType parser(String userType) {
        return Arrays.stream(values())
                .filter(item -> StringUtils.equals(item.getUserType(), userType))
                .findFirst()
                .orElse(UNASSIGNED);
    }

    public boolean isRoleBacked() {
        return builtInRole != null;
    }

    public String getSeatLicenseKey() {
        return seatLicenseKey;
    }

    public DoraBuiltInRole getBuiltInRole() {
        return builtInRole;
    }
}
