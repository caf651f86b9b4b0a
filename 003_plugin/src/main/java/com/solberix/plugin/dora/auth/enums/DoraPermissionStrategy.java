/*
 * Two combination modes, AND and OR, with no attached data or logic.
 */
package com.solberix.plugin.dora.auth.enums;

public enum DoraPermissionStrategy {
    AND,
    OR
}
