/*
 * Two role kinds, BUILTIN and CUSTOM, carrying no data or behavior.
 */
package com.solberix.plugin.dora.auth.enums;

public enum DoraRoleType {
    BUILTIN,
    CUSTOM
}
