/*
 * Groups that a license check can sort function points into.
 */
package com.solberix.plugin.dora.lic.enums;

public enum FunctionPointCategory {
    SKILL,
    AGENT,
    DATA_PUSH_ALERT,
    SYSTEM
}
