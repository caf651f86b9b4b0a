/*
 * Names four usage metrics: new users, active users, active data volume and question count.
 */
package com.solberix.plugin.conversation.dto.monitor.usage;

public enum MonitorUsageType {
    // 新增用户数目
    NEW_USER_COUNT,
    // 活跃用户数目
    ACTIVE_USER_COUNT,
    // 活跃数据量
    ACTIVE_DATA_VOLUME,
    // 提问数目
    QUESTION_COUNT,
}
