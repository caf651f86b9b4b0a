/*
 * Two permission kinds, BUILTIN and CUSTOM, with no fields or methods.
 */
package com.solberix.plugin.dora.auth.enums;

public enum DoraPermissionType {
    BUILTIN,
    CUSTOM
}
