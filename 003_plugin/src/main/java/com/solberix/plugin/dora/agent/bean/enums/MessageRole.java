/*
 * Author roles of a message, declared as plain constants with no parsing helper.
 */
package com.solberix.plugin.dora.agent.bean.enums;

public enum MessageRole {
    USER,
    ASSISTANT,
    SYSTEM,
    TOOL
}
