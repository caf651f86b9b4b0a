/*
 * Two outcome constants, ALLOW and DENY, with no fields or methods attached.
 */
package com.solberix.plugin.dora.auth.enums;

public enum DoraAuthEffect {
    ALLOW,
    DENY
}
