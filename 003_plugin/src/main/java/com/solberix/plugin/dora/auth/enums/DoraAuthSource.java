/*
 * Three source constants, WEB, MCP and OPENCLAW, carrying no data or behavior.
 */
package com.solberix.plugin.dora.auth.enums;

public enum DoraAuthSource {
    WEB,
    MCP,
    OPENCLAW
}
