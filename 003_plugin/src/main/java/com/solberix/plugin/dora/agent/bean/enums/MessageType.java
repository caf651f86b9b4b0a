/*
 * Content kinds a message can carry, declared as plain constants without a parser.
 */
package com.solberix.plugin.dora.agent.bean.enums;

public enum MessageType {
    TEXT,
    CLARIFICATION,
    CHART,
    TABLE,
    ERROR,
    THINKING
}
