/*
 * Two base modes, ALL and SELECTED, with no fields or methods attached.
 */
package com.solberix.plugin.dora.auth.enums;

public enum DoraAgentReachabilityBaseMode {
    ALL,
    SELECTED
}
