/*
 * Channel kind whose parser trims and upper-cases its input and returns null, not a default, for
 * blank or unknown text.
 */
package com.solberix.plugin.dora.agent.bean.enums;

/**
 * 渠道类型枚举
 */
public enum ChannelType {
    PLATFORM,
    IM;

    public static ChannelType fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return ChannelType.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
