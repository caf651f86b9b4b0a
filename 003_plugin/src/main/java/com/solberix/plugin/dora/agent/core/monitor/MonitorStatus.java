/*
 * Lists the states of a monitored run, parsed leniently from text.
 */
package com.solberix.plugin.dora.agent.core.monitor;

/**
 * 监控运行状态。
 */
public enum MonitorStatus {
    UNKNOWN,
    RUNNING,
    SUCCESS,
    FAILED,
    ABORTED;

    /**
     * 字符串转监控状态，无法匹配时返回 UNKNOWN。
     */
    public static MonitorStatus fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return UNKNOWN;
        }
        try {
            // Trimming and upper-casing lets " success " parse as SUCCESS.
            return MonitorStatus.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
