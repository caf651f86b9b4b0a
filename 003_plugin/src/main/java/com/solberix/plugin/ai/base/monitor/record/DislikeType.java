/*
 * Lists the reasons a dislike can carry; MonitorFeedbackRecordBean stores the chosen constant by
 * its name.
 */
package com.solberix.plugin.ai.base.monitor.record;

public enum DislikeType {
    /**
     * 解析错误
     */
    PARSE_ERROR,
    /**
     * 缺失内容
     */
    MISSING_CONTENT,
    /**
     * 异常数据
     */
    UNEXPECTED_DATA,
    /**
     * 错误的图表类型
     */
    UNEXPECTED_CHART,
    /**
     * 图表丑
     */
    UGLY_CHART,
    /**
     * 其他
     */
    OTHER;
}
