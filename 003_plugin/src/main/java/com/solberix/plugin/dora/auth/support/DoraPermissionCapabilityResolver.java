/*
 * Turns a set of permission codes into a sorted list of their code strings, so the output does not
 * depend on set iteration order.
 */
package com.solberix.plugin.dora.auth.support;

import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class DoraPermissionCapabilityResolver {
    private DoraPermissionCapabilityResolver() {
    }

    /**
     * Null or empty input gives an immutable empty list; otherwise null entries are dropped and
     * the strings are sorted in natural String order, which is case-sensitive. Example: codes
     * "skill" and "agent" come back as ["agent", "skill"].
     */
    public static List<String> toSortedPermissionCodes(Set<DoraPermissionCode> permissionCodes) {
        if (permissionCodes == null || permissionCodes.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> codes = new ArrayList<String>();
        for (DoraPermissionCode permissionCode : permissionCodes) {
            if (permissionCode != null) {
                codes.add(permissionCode.getCode());
            }
        }
        Collections.sort(codes);
        return codes;
    }
}
