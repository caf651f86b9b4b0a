/*
 * Kinds of user interaction; this enum has no string parser of its own.
 */
package com.solberix.plugin.dora.agent.bean.enums;

public enum InteractionType {
    CLARIFICATION,
    CONFIRMATION,
    FEEDBACK
}
