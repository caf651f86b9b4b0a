/*
 * Separates preview sessions from production ones, declared as plain constants with no parser.
 */
package com.solberix.plugin.dora.agent.bean.enums;

public enum SessionType {
    PREVIEW,
    PRODUCTION
}
