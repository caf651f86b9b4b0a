/*
 * Lists the two default avatar modes and parses stored text into one, matching names
 * case-insensitively and falling back to RANDOM for null or unknown values.
 */
package com.solberix.plugin.dora.agent.bean.enums;

public enum AgentDefaultAvatarMode {
    RANDOM,
    CUSTOM;

    public static AgentDefaultAvatarMode fromString(String value) {
        if (value == null) {
            return RANDOM;
        }
        for (AgentDefaultAvatarMode mode : values()) {
            if (mode.name().equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return RANDOM;
    }
}
